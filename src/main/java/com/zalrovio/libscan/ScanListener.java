package com.zalrovio.libscan;

public abstract class ScanListener {

    public void onOpen(int code) {

    }

    /**
     * Gets each read chunk decoded with the platform default charset.
     */
    public abstract void onRead(String data);

}
