package com.zalrovio.libscan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an Android app uses it, with Robolectric as the Android host and the stand-in
 * devices of stubs/device.sh (README.md): mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        final Gy56L1Thread gy56L1 = Gy56L1Thread.Gy56L1ThreadEnum.INSTANCE.getInstance();
        Gy56L1Thread.init(RuntimeEnvironment.getApplication());
        gy56L1.start();
        gy56L1.open(Config.PORT.PORT2, new Gy56L1Listener() {
            @Override
            public void onOpen(int code) {
                System.out.println("GY-56 L1 open: " + code);
                gy56L1.setMode(Gy56L1Thread.GY56L1Mode.LONG);
            }

            @Override
            public void onRead(Gy56L1Thread.GY56L1RangeStatus rangeStatus, int distance, int time, Gy56L1Thread.GY56L1Mode mode) {
                System.out.println("GY-56 L1: " + rangeStatus + ", " + distance + " mm, " + time + " ms, " + mode);
            }
        });

        final ScanThread scanThread = ScanThread.ScanThreadEnum.INSTNACE.getInstance();
        scanThread.open(Config.SCAN_UART_PORT, Config.SCAN_BAUBRATE, new ScanListener() {
            @Override
            public void onOpen(int code) {
                System.out.println("Scan head open: " + code);
                scanThread.send("1B31");
            }

            @Override
            public void onRead(String data) {
                System.out.println("Scan: " + data);
            }
        });

        // For 30 s the main looper runs in step with the clock, as on a device.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        scanThread.close();
        gy56L1.close();
    }
}
