/*
 * Callback interface with one no-argument method, called to report that a crash was received.
 */
package com.ralletix.qikuwatch.debug;

public interface CrashListener {
    public void onCrashReceiver();
}
