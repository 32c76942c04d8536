/*
 * Receives log lines with level and timestamp, state changes with stream counts, and URLs.
 */
package com.belrilix.core.mobile;

public interface EventSink {
    public void onLog(String level, String msg, long tsMillis);

    public void onState(String state, long streams, long total, String errMsg);

    public void onCaptcha(String url);
}
