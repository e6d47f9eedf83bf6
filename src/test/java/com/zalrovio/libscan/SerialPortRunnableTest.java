/*
 * Runs SerialPortRunnable on its own thread against a StandInDevice. Sends fail until the port is
 * open, device bytes reach onRead, and a close before run keeps the port from opening.
 */
package com.zalrovio.libscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortRunnableTest {

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * JUnit builds a new test instance for each test, so each test gets its own runnable and
     * queue.
     */
    private final SerialPortRunnable runnable = new SerialPortRunnable("target/any-port", 115200, new SerialPortListener() {
        @Override
        public void onInit(int code) {
            events.add(code);
        }

        @Override
        public void onRead(byte[] data) {
            events.add(data);
        }
    });

    @Test
    public void sendsOnlyOnceOpenAndReadsWhatTheDeviceSends() throws Exception {
        // Nothing is open yet, so both send forms return false.
        assertFalse(runnable.send("A5"));
        assertFalse(runnable.send(new byte[]{1}));

        try (StandInDevice device = new StandInDevice("target/any-port", "target/any-device")) {
            new Thread(runnable).start();
            assertEquals(ErrorCode.SUCCESS, events.poll(3, TimeUnit.SECONDS));

            device.write(new byte[]{0x01, (byte) 0xFE});
            // The two bytes arrive together as one array through onRead.
            assertArrayEquals(new byte[]{0x01, (byte) 0xFE}, (byte[]) events.poll(3, TimeUnit.SECONDS));

            // Mixed-case hex is read, and the three bytes come back in send order.
            assertTrue(runnable.send("a5Ff"));
            assertTrue(runnable.send(new byte[]{0x00}));
            assertEquals("A5FF00", device.read(3));
            // Closed inside the try, so the runnable releases the port before the device process
            // is destroyed.
            runnable.close();
        }
    }

    @Test
    public void closeBeforeTheThreadRunsLeavesThePortShut() throws Exception {
        try (StandInDevice device = new StandInDevice("target/any-port", "target/any-device")) {
            runnable.close();
            Thread thread = new Thread(runnable);
            thread.start();
            thread.join(3000);
            assertFalse(thread.isAlive());
            // No onInit at all: run ended without reporting an open.
            assertNull(events.poll());
        }
    }
}
