/*
 * Checks the GY-56 L1 thread over PORT2 through a StandInDevice: each test opens the port on the
 * shared singleton. It then either writes raw frames into the device end and reads the decoded
 * events from a queue, or reads back the bytes the setters wrote, which must arrive in call order.
 */
package com.zalrovio.libscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Gy56L1ThreadTest {

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * One instance serves every test, while events is a new queue per test instance, so open
     * registers a fresh listener each time.
     */
    private final Gy56L1Thread gy56L1 = Gy56L1Thread.Gy56L1ThreadEnum.INSTANCE.getInstance();
    private StandInDevice device;

    @Before
    public void open() throws Exception {
        device = new StandInDevice(Config.PORT.PORT2.getPort(), "target/gy56-device");
        Gy56L1Thread.init(RuntimeEnvironment.getApplication());
        // The singleton outlives a test, and a thread starts once.
        if (gy56L1.getState() == Thread.State.NEW) {
            gy56L1.start();
        }
        gy56L1.open(Config.PORT.PORT2, new Gy56L1Listener() {
            @Override
            public void onOpen(int code) {
                events.add(code);
            }

            @Override
            public void onRead(Gy56L1Thread.GY56L1RangeStatus rangeStatus, int distance, int time, Gy56L1Thread.GY56L1Mode mode) {
                events.add(rangeStatus + " " + distance + " " + time + " " + mode);
            }
        });
        // Robolectric runs work queued on the main looper only when it is idled, so the looper is
        // advanced before waiting for onOpen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ErrorCode.SUCCESS, events.poll(3, TimeUnit.SECONDS));
    }

    @After
    public void close() throws Exception {
        gy56L1.close();
        device.close();
    }

    @Test
    public void decodesValidFramesAndDropsTheOthers() throws Exception {
        // A wrong checksum, a wrong header, a wrong length, then valid frames: 300 mm, byte 6 = 4B, 2B.
        for (String frame : new String[]{"5A5A1503012C4B45", "5A5B1503012C4B45", "5A5A1503012C4B4400", "5A5A1503012C4B44", "5A5A1503012C2B24"}) {
            // In each accepted frame the last byte is the low byte of the sum of the seven before
            // it: 5A+5A+15+03+01+2C+4B = 0x144 gives 44, so 45 fails, while the second frame sums
            // to 0x145 and fails on its header alone.
            device.write(SeriaPortUtils.hexStringToBytes(frame));
            Thread.sleep(200);
        }
        assertEquals("OUTRANGE 300 200 LONG", events.poll(3, TimeUnit.SECONDS));
        // The status bits 5-4 stay out of the time code.
        assertEquals("WEAKSIGNAL 300 200 LONG", events.poll(3, TimeUnit.SECONDS));
        // Nothing else arrives, so the three bad frames raised no event.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void settersSendChecksummedCommandFrames() throws Exception {
        gy56L1.setTime(Gy56L1Thread.GY56L1Time.TIME200);
        gy56L1.setMode(Gy56L1Thread.GY56L1Mode.SHORT);
        gy56L1.setOutMode(Gy56L1Thread.GY56L1OutMode.Check);
        gy56L1.setSaveMode(Gy56L1Thread.GY56L1SaveMode.SAVE_NOW);
        gy56L1.setUpper(300);
        gy56L1.setLower(40);
        gy56L1.setROI(Gy56L1Thread.GY56L1ROI.X0404);
        gy56L1.send("a5ae01f4");
        // Each setter frame ends in the low byte of A5 plus its two other bytes, as A5+A9+28 =
        // 0x176 gives 76 for setLower(40). send writes its hex as given, with no checksum added,
        // and the 32 bytes are the eight frames.
        assertEquals("A51002B7" + "A55401FA" + "A565020C" + "A587012D" + "A5982C69" + "A5A92876" + "A5BF0266" + "A5AE01F4",
                device.read(32));
    }
}
