/*
 * TunnelParams holds four tunnel settings (addresses, DNS, allowed IPs and MTU) as a native object
 * reached through refnum. Every accessor is a native call. Mobile.parseTunnelConfig returns one,
 * or a caller creates one through the public constructor and __New. Equality, hashing and text
 * output are all built from the current values of the four getters, not from object identity.
 */
package com.belrilix.core.mobile;

import go.Seq;

import java.util.Arrays;

/**
 * TunnelParams carries the fields parsed from a tunnel config.
 */
public final class TunnelParams implements Seq.Proxy {
    static { Mobile.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    /**
     * Wraps an existing native reference and registers it so its lifetime follows this wrapper.
     */
    TunnelParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public TunnelParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public final native String getAddresses();
    public final native void setAddresses(String v);

    public final native String getDNS();
    public final native void setDNS(String v);

    public final native String getAllowedIPs();
    public final native void setAllowedIPs(String v);

    public final native long getMTU();
    public final native void setMTU(long v);

    /**
     * Compares the three string fields null-safely, then MTU by value. Any difference returns
     * false at once.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TunnelParams)) {
            return false;
        }
        TunnelParams that = (TunnelParams)o;
        java.lang.String thisAddresses = this.getAddresses();
        java.lang.String thatAddresses = that.getAddresses();
        if (thisAddresses == null) { if (thatAddresses != null) { return false; } }
        else if (!thisAddresses.equals(thatAddresses)) { return false; }
        java.lang.String thisDNS = this.getDNS();
        java.lang.String thatDNS = that.getDNS();
        if (thisDNS == null) { if (thatDNS != null) { return false; } }
        else if (!thisDNS.equals(thatDNS)) { return false; }
        java.lang.String thisAllowedIPs = this.getAllowedIPs();
        java.lang.String thatAllowedIPs = that.getAllowedIPs();
        if (thisAllowedIPs == null) { if (thatAllowedIPs != null) { return false; } }
        else if (!thisAllowedIPs.equals(thatAllowedIPs)) { return false; }
        if (this.getMTU() != that.getMTU()) { return false; }
        return true;
    }

    /**
     * Hashes the same four fields that equals checks, so a setter call afterwards changes the
     * hash.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getAddresses(), getDNS(), getAllowedIPs(), getMTU()});
    }

    /**
     * Each field is followed by a comma, including MTU, before the closing brace.
     */
    @Override public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TunnelParams").append("{");
        b.append("Addresses:").append(getAddresses()).append(",");
        b.append("DNS:").append(getDNS()).append(",");
        b.append("AllowedIPs:").append(getAllowedIPs()).append(",");
        b.append("MTU:").append(getMTU()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();
}
