/*
 * Drives a range finder over a serial port on its own Looper thread and turns its 8-byte frames
 * into distance readings. The single instance comes from Gy56L1ThreadEnum and must be started, so
 * that run() creates the Handler. open() posts the SerialPortRunnable to that Handler, which makes
 * this thread run the read loop. Incoming bytes go from the runnable's listener through
 * DecodeUtils.decode, and the four codes are mapped back to enums before Gy56L1Listener.onRead is
 * called. The set* methods build 4-byte command frames with DecodeUtils.encode and send them
 * through the same runnable, so they only take effect between open() and close().
 */
package com.zalrovio.libscan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Gy56L1Thread extends Thread{

    private static final String TAG = Gy56L1Thread.class.getSimpleName();

    private Handler handler;

    private String uart_port = Config.GY56L1_UART_PORT;

    private int baubrate;

    private static Context myContext ;

    /**
     * Static, so the open session is shared by every Gy56L1Thread. open() closes any existing one
     * first, so this field holds at most one runnable for the device.
     */
    private static SerialPortRunnable gyRunnable;

    private Gy56L1Listener gy56L1Listener;

    /**
     * Enum singleton: the one Gy56L1Thread is built when INSTANCE is first used, and the
     * constructor reads Config.GY56L1_BAUBRATE at that moment, so later Config changes are not
     * seen.
     */
    public enum Gy56L1ThreadEnum {
        INSTANCE;

        private Gy56L1Thread instance = new Gy56L1Thread();

        public Gy56L1Thread getInstance() {
            return instance;
        }
    }

    private Gy56L1Thread() {
        baubrate = Config.GY56L1_BAUBRATE;
    }

    public static void init(Context context){
        myContext = context.getApplicationContext();
    }

    /**
     * Gives this thread a Looper and stores its Handler. Looper.loop() blocks here, so posted
     * runnables, the serial read loop included, run on this thread.
     */
    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        Looper.loop();
    }

    /**
     * Runs on the thread executing the SerialPortRunnable, so both Gy56L1Listener callbacks arrive
     * there rather than on the main thread.
     */
    private SerialPortListener listener = new SerialPortListener() {
        @Override
        public void onInit(int code) {
            if (gy56L1Listener != null) {
                gy56L1Listener.onOpen(code);
            }
        }

        @Override
        public void onRead(byte[] data) {
            String myData = SeriaPortUtils.bytesToHexString(data, data.length);
            Log.d(TAG, "data= " + myData);

            // A chunk that is not exactly 8 bytes with the 5A 5A header and a matching checksum
            // decodes to null and is only logged. This includes two frames read together as one
            // chunk.
            DecodeUtils decodeUtils = new DecodeUtils();
            int[] temp = decodeUtils.decode(myData);

            if (temp == null) {
                Log.w(TAG, "data decode error，data= "+ myData);
                return;
            }

            // decode returns {distance, status code, mode code, time code}. Each code is mapped to
            // its enum or time value, with a fallback for unknown codes.
            int distance = temp[0];
            GY56L1RangeStatus rangeStatus = getGY56L1RangeStatus(temp[1]);
            GY56L1Mode mode = getMode(temp[2]);
            int time = getTime(temp[3]);

            if (gy56L1Listener != null) {
                gy56L1Listener.onRead(rangeStatus, distance, time, mode);
            }
        }
    };

    /**
     * Replaces any open session: the old runnable is closed and its listener dropped before the
     * new listener and runnable are stored.
     */
    private void open(Gy56L1Listener gy56L1Listener) {
        if (gyRunnable != null) {
            close();
        }

        this.gy56L1Listener = gy56L1Listener;
        gyRunnable = new SerialPortRunnable(uart_port, baubrate, listener);
        // While a read is still gathering bytes, the port is polled every 20 ms instead of the
        // runnable's 60 ms default.
        gyRunnable.setSleepTime(20);

        // handler stays null until run() has executed. The post is then delayed 500 ms on the main
        // Looper, so start() must have created the handler by that time.
        if (handler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.post(gyRunnable);
                }
            }, 500L);
        } else {
            // The read loop occupies this Looper until it ends. A runnable posted after close()
            // therefore only starts once the previous loop has seen isAlive false and returned.
            handler.post(gyRunnable);
        }
    }

    public void open(Config.PORT port, Gy56L1Listener gy56L1Listener) {
        this.uart_port = port.getPort();
        open(gy56L1Listener);
    }

    /**
     * Stops the read loop and clears the listener, so no callback fires for later frames. With
     * nothing open it does nothing.
     */
    public void close() {
        if (gyRunnable != null) {
            gyRunnable.close();
            gy56L1Listener = null;
            gyRunnable = null;
        }
    }

    /**
     * Each setter sends A5, its enum's command byte, the enum code as data byte and a checksum, as
     * built by encode.
     */
    public void setTime(GY56L1Time time) {
        send(new DecodeUtils().encode(time.getCommand(), time.getCode()));
    }

    public void setMode(GY56L1Mode mode) {
        send(new DecodeUtils().encode(mode.getCommand(), mode.getCode()));
    }

    public void setOutMode(GY56L1OutMode outMode) {
        send(new DecodeUtils().encode(outMode.getCommand(), outMode.getCode()));
    }

    public void setSaveMode(GY56L1SaveMode saveMode) {
        send(new DecodeUtils().encode(saveMode.getCommand(), saveMode.code));
    }

    /**
     * Only the low 8 bits are sent, because toHex takes val % 256; for example, 300 goes out as
     * 2c.
     */
    public void setUpper(int upper) {
        send(new DecodeUtils().encode("98", upper));
    }

    public void setLower(int lower) {
        send(new DecodeUtils().encode("a9", lower));
    }

    public void setROI(GY56L1ROI roi) {
        send(new DecodeUtils().encode(roi.getCommand(), roi.code));
    }

    /**
     * Expects hex text. When nothing is open, the data is dropped without any error.
     */
    public void send(String data) {
        if (gyRunnable != null) {
            gyRunnable.send(SeriaPortUtils.hexStringToBytes(data));
        }
    }

    /**
     * Parses received frames and builds command frames as hex text. A received frame is 8 bytes:
     * 5A 5A, two bytes that are not checked, distance high and low, a packed status byte, and a
     * checksum over the first seven bytes.
     */
    private class DecodeUtils {

        private static final String START = "5A";
        private static final int LENGTH = 8;

        /**
         * Splits hex text into two-character pairs, one per byte; for example, "5A5A" becomes
         * {"5A","5A"}. Null or odd-length text gives null.
         */
        private String[] splitHexPairs(String data) {
            String dataArrays[] = null;
            if (data == null) {
                Log.e(TAG, "data is null");
            } else {
                if (data.length() % 2 != 0) {
                    Log.e(TAG, "data error ，data = "+data);
                } else {
                    dataArrays = new String[data.length() / 2];
                    for (int i = 0; i <= data.length() / 2 - 1; i++) {
                        dataArrays[i] = data.substring(i * 2, (i + 1) * 2);
                    }
                }
            }
            return dataArrays;
        }

        private boolean isMatchLength(String[] command) {
            if (command == null || command.length != LENGTH) {
                return false;
            }
            return true;
        }

        /**
         * Both first bytes must equal 0x5A. This is only called after isMatchLength, so indexes 0
         * and 1 exist.
         */
        private boolean isMatchStart(String[] command) {
            if (command == null) {
                return false;
            }

            int start1 = Integer.valueOf(command[0], 16);
            int start2 = Integer.valueOf(command[1], 16);
            int dataStart = Integer.valueOf(START, 16);

            if (start1 == start2 && start1 == dataStart) {
                return true;
            }

            return false;
        }

        /**
         * The last byte must equal the low 8 bits of the sum of all the others; for example, bytes
         * summing to 0x2B7 need a final byte B7.
         */
        private boolean isMatchEnd(String[] command) {
            if (command == null) {
                return false;
            }

            int sum = 0;
            for (int i = 0; i < command.length-1; i++) {
                sum += Integer.valueOf(command[i], 16);
            }

            sum %= 0x100;

            if (sum == Integer.valueOf(command[command.length-1], 16)) {
                return true;
            }

            return false;
        }

        // 获取距离
        private int getDistance(String distanceH, String distanceL) {
            // Big-endian: a high byte of 01 and a low byte of 2C give 1 * 256 + 44 = 300.
            int distance = 0;

            if (distanceH == null || distanceL == null) {
                return distance;
            }

            int h = Integer.valueOf(distanceH, 16);
            int l = Integer.valueOf(distanceL, 16);

            distance = h * 256 + l;

            return distance;
        }

        // 获取状态码
        private int getRangeStatusCode(String command) {
            // A missing byte gives 14, which maps to INVILID.
            if (command == null) {
                return GY56L1RangeStatus.INVILID.getCode();
            }

            // Status is bits 7-4 of byte 6, range 0-15. For example, E0 gives 14.
            int temp = Integer.valueOf(command, 16);
            int code = (temp >> 4) & 0x0f;
            return code;
        }

        /**
         * A missing byte gives code 1, which getTime maps to 110.
         */
        public int getTimeCode(String command) {
            if (command == null) {
                return GY56L1Time.TIME110.getCode();
            }

            // Takes bits 3-2, range 0-3. For example, 4B gives (0x4B >> 2) & 0x03 = 2.
            int temp = Integer.valueOf(command, 16);
            int code = (temp >> 2) & 0x03;
            return code;
        }

        /**
         * The low two bits give the mode; for example, 4B gives 3 (LONG). Code 0 has no GY56L1Mode
         * and falls back to SIMPLE.
         */
        public int getMode(String command) {
            if (command == null) {
                return GY56L1Mode.SIMPLE.getCode();
            }

            int temp = Integer.valueOf(command, 16);
            int code = temp & 0x03;
            return code;
        }

        /**
         * The checks run in this order so that isMatchStart and the field reads only see exactly 8
         * pairs. Byte 6 is read three times, once for each bit field.
         */
        public int[] decode(String data) {
            String[] commands = splitHexPairs(data);

            if (!isMatchLength(commands)) {
                return null;
            }

            if (!isMatchStart(commands)) {
                return null;
            }

            if (!isMatchEnd(commands)) {
                return null;
            }

            int distance = getDistance(commands[4], commands[5]);
            int rangeStatusCode = getRangeStatusCode(commands[6]);
            int modeCode = getMode(commands[6]);
            int timeCode = getTimeCode(commands[6]);

            return new int[]{distance, rangeStatusCode, modeCode, timeCode};
        }

        /**
         * Builds A5, command, data and checksum as 8 hex characters. For example, command 10 with
         * data 2 sums A5 + 10 + 02 = B7 and gives A51002b7. A command that is not two characters
         * gives null.
         */
        public String encode(String command, int data) {
            if (command.length() != 2) {
                Log.e(TAG, "command length is not 2,command = "+command);
                return null;
            }
            String start = "A5";
            String tempData = toHex(data);

            // 校验和：帧头 + 命令 + 数据，取低 8 位
            int sum = (Integer.valueOf(start, 16) + Integer.valueOf(command, 16) + Integer.valueOf(tempData, 16)) % 0x100;
            String tempSum = toHex(sum);

            return new StringBuffer()
                    .append(start)
                    .append(command)
                    .append(tempData)
                    .append(tempSum)
                    .toString();
        }

        /**
         * Wraps the value into 0-255 and pads it to two lowercase digits; for example, 10 gives
         * 0a.
         */
        private String toHex(int val) {
            val %= 0x100;
            String valHex = Integer.toHexString(val);
            if (1 == valHex.length()) {
                valHex = "0"+valHex;
            }
            return valHex;
        }
    }

    /**
     * code is the value of the two low bits of the status byte, and also the data byte that
     * setMode sends.
     */
    public enum GY56L1Mode {
        SHORT(1,40,1300),
        SIMPLE(2,40,3000),
        LONG(3,40,4000);

        private int code;
        private int start;
        private int end;

        GY56L1Mode(int code,int start,int end) {
            this.code = code;
            this.start = start;
            this.end = end;
        }

        public int getCode() {
            return code;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }

        private String getCommand() {
            return "54";
        }
    }


    /**
     * code matches bits 3-2 of the status byte and is the data byte that setTime sends. time is
     * the value onRead reports.
     */
    public enum GY56L1Time {
        TIME55(0,55),
        TIME110(1,110),
        TIME200(2,200),
        TIME300(3,300);

        private int code;
        private int time;

        GY56L1Time(int code,int time) {
            this.code = code;
            this.time = time;
        }

        public int getTime() {
            return time;
        }

        public int getCode() {
            return code;
        }

        private String getCommand() {
            return "10";
        }
    }

    public enum GY56L1ROI {
        X1616(0), X0808(1), X0404(2);

        private int code;

        GY56L1ROI(int code) {
            this.code = code;
        }

        private String getCommand() {
            return "bf";
        }
    }

    public enum GY56L1OutMode {
        Continuous(1),
        Check(2);

        private int code;

        GY56L1OutMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private String getCommand() {
            return "65";
        }
    }

    public enum GY56L1SaveMode {
        SAVE_NOW(1),
        RESET(2);

        private  int code;

        GY56L1SaveMode(int code) {
            this.code = code;
        }

        private String getCommand() {
            return "87";
        }
    }

    /**
     * Codes the device reports in bits 7-4. A value with no constant here, such as 3, becomes
     * INVILID.
     */
    public enum GY56L1RangeStatus {
        OK(0),
        LIGHT(1),
        WEAKSIGNAL(2),
        OUTRANGE(4),
        HARDWAREFAILURE(5),
        NOISE(7),
        OWERFLOW(8),
        INVILID(14);

        private int code;

        GY56L1RangeStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Linear search over the constants; an unknown code gives INVILID.
     */
    private GY56L1RangeStatus getGY56L1RangeStatus(int code) {

        for (GY56L1RangeStatus r: GY56L1RangeStatus.values()) {
            if (r.getCode() == code) {
                return r;
            }
        }

        return GY56L1RangeStatus.INVILID;
    }

    /**
     * An unknown code, including 0, gives SIMPLE.
     */
    private GY56L1Mode getMode(int code) {
        for (GY56L1Mode m: GY56L1Mode.values()) {
            if (m.getCode() == code) {
                return m;
            }
        }
        return GY56L1Mode.SIMPLE;
    }

    /**
     * Returns the time value, not the enum. A code with no match falls back to 110.
     */
    private int getTime(int code) {
        for (GY56L1Time t: GY56L1Time.values()) {
            if (t.getCode() == code) {
                return t.getTime();
            }
        }
        return GY56L1Time.TIME110.getTime();
    }
}
