/*
 * Stand-in for the native serial port library for Android that the app links against: only the
 * members that SerialPortRunnable calls, handing the work on to jSerialComm so that it runs on a
 * JVM against any serial device, such as the socat pseudo-terminals of stubs/device.sh.
 */
package android_serialport_api;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private final com.fazecast.jSerialComm.SerialPort port;

    /**
     * Opens device at baudrate, 8 data bits, 1 stop bit, no parity. flags is not used here.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        try {
            port = com.fazecast.jSerialComm.SerialPort.getCommPort(device.getPath());
        } catch (SerialPortInvalidPortException e) {
            throw new IOException(e);
        }
        port.setBaudRate(baudrate);
        if (!port.openPort()) {
            throw new IOException("cannot open serial port " + device);
        }
    }

    public InputStream getInputStream() {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() {
        return port.getOutputStream();
    }

    public void close() {
        port.closePort();
    }
}
