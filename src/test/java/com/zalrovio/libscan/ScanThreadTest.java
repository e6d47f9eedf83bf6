/*
 * Runs the scan head thread against a StandInDevice at PORT. Bytes written at the device end must
 * come back through onRead as text, with nothing after close, FAILED for a path that cannot open,
 * and sent commands arriving at the device end.
 */
package com.zalrovio.libscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanThreadTest {

    /**
     * The path the library opens; the test reads and writes the other end, target/scan-device.
     */
    private static final String PORT = "target/scan-port";

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final ScanListener listener = new ScanListener() {
        @Override
        public void onOpen(int code) {
            events.add(code);
        }

        @Override
        public void onRead(String data) {
            events.add(data);
        }
    };
    private final ScanThread scanThread = ScanThread.ScanThreadEnum.INSTNACE.getInstance();
    private StandInDevice device;

    @Before
    public void startDevice() throws Exception {
        device = new StandInDevice(PORT, "target/scan-device");
    }

    @After
    public void stop() throws Exception {
        scanThread.close();
        device.close();
    }

    @Test
    public void readsScansUntilClosedAndReportsAPortThatFails() throws Exception {
        scanThread.open(PORT, 9600, listener);
        assertEquals(ErrorCode.SUCCESS, events.poll(3, TimeUnit.SECONDS));

        device.write("6901234567892\r".getBytes());
        // The carriage return is kept, so the data is passed on without trimming.
        assertEquals("6901234567892\r", events.poll(3, TimeUnit.SECONDS));

        scanThread.close();
        device.write("after close".getBytes());
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));

        // The same singleton reopens after close, and a failed open is reported through onOpen
        // instead of being thrown.
        scanThread.open("target/no-such-port", listener);
        assertEquals(ErrorCode.FAILED, events.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void sendsCommandsToTheScanHead() throws Exception {
        scanThread.open(PORT, 9600, listener);
        assertEquals(ErrorCode.SUCCESS, events.poll(3, TimeUnit.SECONDS));

        scanThread.send("1B31");
        scanThread.send(new byte[]{0x16, 0x54, 0x0D});
        // The hex string becomes the two bytes 1B 31, followed by the three raw bytes, five in
        // all.
        assertEquals("1B3116540D", device.read(5));
    }
}
