/*
 * Snapshot holds no Java copy of its values. Every getter and setter reads or writes the native
 * object named by refnum. The package-private constructor wraps a refnum that already exists,
 * while the public one asks __New for a fresh native object. equals, hashCode and toString each
 * fetch all eight fields through native calls. So two wrappers with different refnums but equal
 * field values compare equal, and the result reflects the values at call time.
 */
package com.belrilix.core.mobile;

import go.Seq;

import java.util.Arrays;

/**
 * Snapshot is a view of the engine state, with Tx/Rx totals and rates.
 */
public final class Snapshot implements Seq.Proxy {
    static { Mobile.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    /**
     * Takes ownership of an existing native reference and registers it with Seq so it is released
     * with this wrapper.
     */
    Snapshot(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Snapshot() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public final native String getState();
    public final native void setState(String v);

    public final native long getStreams();
    public final native void setStreams(long v);

    public final native long getTotal();
    public final native void setTotal(long v);

    public final native String getErrMsg();
    public final native void setErrMsg(String v);

    public final native long getTxTotal();
    public final native void setTxTotal(long v);

    public final native long getRxTotal();
    public final native void setRxTotal(long v);

    public final native long getTxRate();
    public final native void setTxRate(long v);

    public final native long getRxRate();
    public final native void setRxRate(long v);

    /**
     * Strings compare null-safely: two nulls match, and null against non-null does not. The long
     * fields use ==.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Snapshot)) {
            return false;
        }
        Snapshot that = (Snapshot)o;
        java.lang.String thisState = this.getState();
        java.lang.String thatState = that.getState();
        if (thisState == null) { if (thatState != null) { return false; } }
        else if (!thisState.equals(thatState)) { return false; }
        if (this.getStreams() != that.getStreams()) { return false; }
        if (this.getTotal() != that.getTotal()) { return false; }
        java.lang.String thisErrMsg = this.getErrMsg();
        java.lang.String thatErrMsg = that.getErrMsg();
        if (thisErrMsg == null) { if (thatErrMsg != null) { return false; } }
        else if (!thisErrMsg.equals(thatErrMsg)) { return false; }
        if (this.getTxTotal() != that.getTxTotal()) { return false; }
        if (this.getRxTotal() != that.getRxTotal()) { return false; }
        if (this.getTxRate() != that.getTxRate()) { return false; }
        if (this.getRxRate() != that.getRxRate()) { return false; }
        return true;
    }

    /**
     * The hash uses the same eight fields as equals, so equal snapshots hash alike. Any later
     * setter call changes the hash.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getState(), getStreams(), getTotal(), getErrMsg(), getTxTotal(), getRxTotal(), getTxRate(), getRxRate()});
    }

    /**
     * The output keeps a comma before the closing brace, for example
     * "Snapshot{State:null,Streams:0,…,RxRate:0,}". A null string prints as "null".
     */
    @Override public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Snapshot").append("{");
        b.append("State:").append(getState()).append(",");
        b.append("Streams:").append(getStreams()).append(",");
        b.append("Total:").append(getTotal()).append(",");
        b.append("ErrMsg:").append(getErrMsg()).append(",");
        b.append("TxTotal:").append(getTxTotal()).append(",");
        b.append("RxTotal:").append(getRxTotal()).append(",");
        b.append("TxRate:").append(getTxRate()).append(",");
        b.append("RxRate:").append(getRxRate()).append(",");
        return b.append("}").toString();
    }

    private static native int __New();
}
