/*
 * TunnelSnapshot holds a tunnel's up flag, byte counters and handshake age as a native object
 * reached through refnum, and Mobile.tunnelStats returns one. Each accessor calls into native
 * code. equals, hashCode and toString read all four fields at call time.
 */
package com.belrilix.core.mobile;

import go.Seq;

import java.util.Arrays;

/**
 * TunnelSnapshot is the tunnel view returned by
 * Mobile.tunnelStats.
 */
public final class TunnelSnapshot implements Seq.Proxy {
    static { Mobile.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    /**
     * Registers an existing native reference with Seq, tying its release to this wrapper.
     */
    TunnelSnapshot(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public TunnelSnapshot() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public final native boolean getUp();
    public final native void setUp(boolean v);

    public final native long getRxBytes();
    public final native void setRxBytes(long v);

    public final native long getTxBytes();
    public final native void setTxBytes(long v);

    public final native long getHandshakeAgeSec();
    public final native void setHandshakeAgeSec(long v);

    /**
     * All four fields are primitives, so a plain != check on each is enough and no null handling
     * is needed.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TunnelSnapshot)) {
            return false;
        }
        TunnelSnapshot that = (TunnelSnapshot)o;
        if (this.getUp() != that.getUp()) { return false; }
        if (this.getRxBytes() != that.getRxBytes()) { return false; }
        if (this.getTxBytes() != that.getTxBytes()) { return false; }
        if (this.getHandshakeAgeSec() != that.getHandshakeAgeSec()) { return false; }
        return true;
    }

    /**
     * The boolean and longs are boxed into the array. The hash matches equals because both use the
     * same four fields.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getUp(), getRxBytes(), getTxBytes(), getHandshakeAgeSec()});
    }

    @Override public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TunnelSnapshot").append("{");
        b.append("Up:").append(getUp()).append(",");
        b.append("RxBytes:").append(getRxBytes()).append(",");
        b.append("TxBytes:").append(getTxBytes()).append(",");
        b.append("HandshakeAgeSec:").append(getHandshakeAgeSec()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();
}
