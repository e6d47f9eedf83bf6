package com.zalrovio.libscan;

/**
 * Callbacks run on the thread that executes SerialPortRunnable.run, not on the main thread.
 */
public interface SerialPortListener {

    void onInit(int code);

    void onRead(byte[] data);
}
