/*
 * Gives a static native API over a connection engine: start, restart and stop it from an argument
 * string, attach or start a tunnel on a file descriptor, and read state, tunnel stats, logs,
 * config helpers and version. The static initializer prepares the Seq runtime and then calls
 * _init, so this runs before any native method here can be used. Callers plug in their own
 * EventSink and Protector through setEventSink and setProtect. The two nested proxy classes wrap
 * native-side implementations of those interfaces by reference number.
 */
package com.belrilix.core.mobile;

import go.Seq;

public abstract class Mobile {
    static {
        // Seq must be initialized before _init, which depends on the Seq runtime.
        Seq.touch();
        _init();
    }

    /**
     * With a private constructor on an abstract class, the type is only a holder for static
     * members.
     */
    private Mobile() {} // uninstantiable

    /**
     * Calling this empty method forces class initialization, so the static block above runs first.
     * The data classes call it from their own static blocks before any native call.
     */
    public static void touch() {}

    private static native void _init();

    public static native void wake();

    public static native void reconnect();

    /**
     * These are plain string constants. StateError and LevelError both hold "error", so that
     * string alone does not show which group it came from.
     */
    public static final String StateIdle = "idle";

    public static final String StateConnecting = "connecting";

    public static final String StateConnected = "connected";

    public static final String StateError = "error";

    public static final String StateCaptcha = "captcha";

    public static final String LevelDebug = "debug";

    public static final String LevelInfo = "info";

    public static final String LevelWarn = "warn";

    public static final String LevelError = "error";

    public static native TunnelSnapshot tunnelStats();

    public static native String configToArgs(String config) throws Exception;

    public static native TunnelParams parseTunnelConfig(String cfg, long serverEndpoint) throws Exception;

    public static native void attachTunnel(long fd) throws Exception;

    public static native void setDNSServers(String dns);

    public static native String defaultConfigJSON();

    public static native void startTunnel(String args, long fd) throws Exception;

    /**
     * Each getter and setter pair reads or replaces one exception value held on the native side. A
     * set affects later gets from any caller.
     */
    public static native Exception getErrTCPModeRequiresStart();

    public static native void setErrTCPModeRequiresStart(Exception v);

    public static native Exception getErrTunnelRequiresStartTunnel();

    public static native void setErrTunnelRequiresStartTunnel(Exception v);

    public static native void setStateDir(String dir);

    public static native void restart(String args, long fd) throws Exception;

    public static native void start(String args) throws Exception;

    public static native void stop();

    public static native Snapshot getState();

    public static native String dumpLogs();

    public static native void clearLogs();

    public static native void setEventSink(EventSink sink);

    public static native void setProtect(Protector p);

    public static native String validateConfig(String cfg);

    public static native String version();

    /**
     * Wraps a native-side Protector known only by refnum. Each protect call goes straight to
     * native code.
     */
    private static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;

        /**
         * Seq.incGoRef takes an extra native reference before the refnum is handed back across the
         * boundary.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * trackGoRef ties the native object's reference to this Java wrapper, so it is not
         * released while the wrapper is reachable.
         */
        proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native boolean protect(long fd);

    }

    /**
     * Same refnum wrapping as proxyProtector, but for EventSink. onLog, onState and onCaptcha all
     * forward to native code.
     */
    private static final class proxyEventSink implements Seq.Proxy, EventSink {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyEventSink(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void onLog(String level, String msg, long tsMillis);

        @Override public native void onState(String state, long streams, long total, String errMsg);

        @Override public native void onCaptcha(String url);

    }

}
