/*
 * Owns one serial port session. run() opens the port, reports the result through
 * SerialPortListener.onInit, then polls for bytes and passes each gathered chunk to onRead until
 * close() clears isAlive. close() may be called from another thread: isAlive is volatile so the
 * loop sees it, and an early close makes run() return without opening. Both send methods write to
 * the same output stream and return false when the port is not open, the data is null or the write
 * throws.
 */
package com.zalrovio.libscan;

import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortRunnable implements Runnable{

    private static final String TAG = SerialPortRunnable.class.getSimpleName();

    private SerialPort mSerialPort;

    private InputStream inputStream;

    private OutputStream outputStream;

    private volatile boolean isAlive = true;

    /**
     * Pause between chunk reads while one chunk is being gathered; Gy56L1Thread lowers it to 20
     * ms.
     */
    private long sleepTime = 60;

    private String path; //端口

    private int baubrate; //波特率

    private SerialPortListener listener;

    public SerialPortRunnable(String path, int baubrate,SerialPortListener listener) {
        this.path = path;
        this.baubrate = baubrate;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A close() that came before this thread ran leaves the port shut.
        if (!isAlive) {
            return;
        }

        try {
            // An IOException while opening lands in the outer catch and reports FAILED. Read
            // errors inside the loop are only logged, and the loop continues.
            mSerialPort = new SerialPort(new File(path),baubrate,0);
            inputStream = mSerialPort.getInputStream();
            outputStream = mSerialPort.getOutputStream();

            Log.i(TAG,"open serialPort success ,port = "+path);

            if (listener != null) {
                listener.onInit(ErrorCode.SUCCESS);
            }

            while (isAlive) {
                try {
                    // read returns null when nothing is available, so onRead only gets non-empty
                    // data.
                    byte[] data = read(inputStream);
                    if (listener != null && data != null) {
                        listener.onRead(data);
                    }

                } catch (IOException e) {
                    Log.w(TAG, e);
                    Log.e(TAG, "read serial port error, port = " + path);
                } catch (InterruptedException e) {
                    Log.w(TAG, e);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            Log.e(TAG, "open serial port error, port = " + path);

            if (listener != null) {
                listener.onInit(ErrorCode.FAILED);
            }

        }

        Log.d(TAG,"serial thread end...");
    }

    /**
     * 关闭串口
     */
    public void close() {
        // Cleared first so the read loop stops after its current pass. The fields are then nulled,
        // so send returns false and read returns null.
        isAlive = false;

        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * 发送
     */
    public boolean send(String data){
        // The text must be hex; SeriaPortUtils.hexStringToBytes converts it before writing.
        if (data == null) {
            Log.w(TAG, "send message is null");
            return false;
        }

        try {
            if(outputStream == null){
                return false;
            }

            byte[] bytes = SeriaPortUtils.hexStringToBytes(data);
            outputStream.write(bytes);
            outputStream.flush();

            Log.i("发送的串口数据", data);

            return true;
        } catch (IOException e) {
            Log.w(TAG,e);
            Log.e(TAG,"send message error ,data = "+data);
        }

        return false;
    }

    public boolean send(byte[] data){
        if (data == null) {
            Log.w(TAG, "send message is null");
            return false;
        }

        try {
            if (outputStream == null) {
                return false;
            }
            outputStream.write(data);
            outputStream.flush();

            Log.i("发送的串口数据", SeriaPortUtils.bytesToHexString(data, data.length));

            return true;
        } catch (IOException e) {
            Log.w(TAG,e);
            Log.e(TAG,"send message error ,data = "+data);
        }

        return false;
    }

    /**
     * Takes effect at the next pause inside read.
     */
    public void setSleepTime(long sleepTime){
        this.sleepTime = sleepTime;
    }

    public void setListener(SerialPortListener listener) {
        this.listener = listener;
    }

    /**
     * 读取串口发送的数据
     */
    private byte[] read(InputStream is) throws IOException, InterruptedException{
        // Reads everything available, sleeping sleepTime between reads so that bytes arriving in
        // pieces join into one array. For example, a frame arriving as 5 bytes then 3 bytes within
        // that pause comes back as 8 bytes.
        if (is == null) {
            return null;
        }

        byte[] allBuffer = null;

        int available;
        int size;
        available = is.available();
        if (available > 0) {
            Log.i(TAG, "available:" + available);
        }

        while (available > 0) {
            // Each pass reads at most 1024 bytes into a fresh buffer, and size tells the
            // SeriaPortUtils helpers how many of those bytes were filled.
            byte[] buffer = new byte[1024];

            size = is.read(buffer);

            Log.i(TAG, "uart data lenth=" + size);
            if (allBuffer == null) {
                allBuffer = SeriaPortUtils.getUseBytes(buffer, size);

            } else {
                allBuffer = SeriaPortUtils.addBytes(allBuffer, buffer, size);
            }
            Log.i(TAG, "uart data data=" + SeriaPortUtils.bytesToHexString(allBuffer, allBuffer.length));

            Thread.sleep(sleepTime);

            available = is.available();
        }

        if (allBuffer != null && allBuffer.length > 0) {
            return allBuffer;
        }

        return null;
    }

}
