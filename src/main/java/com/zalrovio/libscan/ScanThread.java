/*
 * Connects a scanner on a serial port and passes each chunk it sends to a ScanListener as text.
 * The instance comes from ScanThreadEnum. Each open closes any running session, stores the
 * listener and runs a new SerialPortRunnable on a freshly started Thread. send writes through that
 * runnable and close stops it.
 */
package com.zalrovio.libscan;

import android.os.Handler;
import android.os.Looper;

public class ScanThread extends Thread{

    private Handler handler;

    private ScanListener scanListener;

    /**
     * Port and baud rate persist between opens. open(port, listener) keeps the last baud rate,
     * which starts as Config.SCAN_BAUBRATE.
     */
    private String uart_port = Config.SCAN_UART_PORT;

    private int baubrate = Config.SCAN_BAUBRATE;

    public static SerialPortRunnable scanRunable;

    public enum ScanThreadEnum {
        INSTNACE;

        private ScanThread scanThread = new ScanThread();

        public ScanThread getInstance() {
            return scanThread;
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        Looper.loop();
    }

    private SerialPortListener listener = new SerialPortListener() {
        @Override
        public void onInit(int code) {
            if (scanListener != null) {
                scanListener.onOpen(code);
            }
        }

        @Override
        public void onRead(byte[] data) {
            // Decoded with the platform default charset. Each chunk from the read loop is passed
            // whole in a single onRead call.
            String temp = new String(data);
            if (scanListener != null) {
                scanListener.onRead(temp);
            }
        }
    };

    private void open(ScanListener scanListener) {
        if (scanRunable != null) {
            close();
        }

        this.scanListener = scanListener;
        scanRunable = new SerialPortRunnable(uart_port, baubrate, listener);
        if (handler == null) {
            Thread thread = new Thread(scanRunable);
            thread.start();
        } else {
            Thread thread = new Thread(scanRunable);
            thread.start();
        }
    }

    public void open(String port,int baubrate,ScanListener scanListener) {
        this.uart_port = port;
        this.baubrate = baubrate;
        open(scanListener);
    }

    public void open(String port, ScanListener scanListener) {
        this.uart_port = port;
        open(scanListener);
    }

    /**
     * SerialPortRunnable.send(String) parses the text as hex; it is not sent as characters.
     */
    public void send(String data) {
        if (scanRunable != null) {
            scanRunable.send(data);
        }
    }

    public void send(byte[] data){
        if(scanRunable != null){
            scanRunable.send(data);
        }
    }

    public void close() {
        if (scanRunable != null) {
            scanRunable.close();
            scanListener = null;
            scanRunable = null;
        }
    }

}
