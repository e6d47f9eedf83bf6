/*
 * Status codes passed to SerialPortListener.onInit: SUCCESS when the port opens, FAILED when
 * opening throws.
 */
package com.zalrovio.libscan;

public class ErrorCode {

    // 成功
    public static final int SUCCESS = 200;

    // 失败
    public static final int FAILED = -9999;
}
