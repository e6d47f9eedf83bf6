/*
 * Holds the default serial settings. PORT maps each constant to a device path, and the public
 * static fields give the scanner and the range finder their default port and baud rate.
 */
package com.zalrovio.libscan;

public class Config {

    public enum PORT{
        PORT0("/dev/ttyACM0"),
        PORT1("/dev/ttyACM1"),
        PORT2("/dev/ttyACM2"),
        PORT3("/dev/ttyACM3"),
        PORT4("/dev/ttyS4");

        private String port;

        PORT(String port) {
            this.port = port;
        }

        public String getPort() {
            return port;
        }
    }

    // 扫描头端口配置
    public static String SCAN_UART_PORT = PORT.PORT1.getPort();
    public static int SCAN_BAUBRATE = 9600;

    // 激光测距仪端口配置
    public static String GY56L1_UART_PORT = PORT.PORT2.getPort();
    public static int GY56L1_BAUBRATE = 9600;
}
