package com.zalrovio.libscan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Test helper: a device stood in for by stubs/device.sh. The library opens port; the test writes and
 * reads the device's bytes at end.
 */
class StandInDevice implements AutoCloseable {

    private final String end;
    private final Process socat;

    StandInDevice(String port, String end) throws Exception {
        this.end = end;
        socat = new ProcessBuilder("bash", "stubs/device.sh", port, end).inheritIO().start();
        for (int i = 0; i < 100 && !(new File(port).exists() && new File(end).exists()); i++) {
            Thread.sleep(50);
        }
    }

    void write(byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(end)) {
            out.write(bytes);
        }
    }

    /**
     * What the library sent, as upper-case hex: reads until count bytes came or 3 s went by.
     */
    String read(int count) throws Exception {
        byte[] bytes = new byte[count];
        int size = 0;
        try (InputStream in = new FileInputStream(end)) {
            for (long stop = System.currentTimeMillis() + 3000; size < count && System.currentTimeMillis() < stop; ) {
                if (in.available() > 0) {
                    size += in.read(bytes, size, count - size);
                } else {
                    Thread.sleep(20);
                }
            }
        }
        return SeriaPortUtils.bytesToHexString(bytes, size);
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
    }
}
