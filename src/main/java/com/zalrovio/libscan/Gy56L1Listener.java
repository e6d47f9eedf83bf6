/*
 * Range-finder callback: onOpen is optional, and onRead gets each decoded frame's status,
 * distance, time and mode.
 */
package com.zalrovio.libscan;

public abstract class Gy56L1Listener {

    public void onOpen(int code) {

    }

    public abstract void onRead(Gy56L1Thread.GY56L1RangeStatus rangeStatus,int distance,int time, Gy56L1Thread.GY56L1Mode mode);
}
