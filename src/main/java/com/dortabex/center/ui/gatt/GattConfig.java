package com.dortabex.center.ui.gatt;

/**
 * 扫描/连接参数，由 GattManager 使用。Times ending in "Timeout" or "Interval" are milliseconds,
 * except commandTimeout and retryDelay, which are seconds.
 */
public class GattConfig {
    /** Whole pairing attempt; onTimeout fires when it runs out. */
    public int connectTimeout;
    /** Length of one LE scan. */
    public int scanTimeout;
    /** Seconds to wait for the bond before it is requested again. */
    public int commandTimeout;
    /** Bond requests per found device. */
    public int retryCount;
    /** Part of the advertised name that identifies the controller to pair. */
    public String identification;
    public GattConnectListener connectListener;
    /** Pause between two scans of a reconnect. */
    public int scanInterval;
    /** Part of the name the controller advertises after a mode switch. */
    public String recordType;
    /** Scans a reconnect may run. */
    public int maxRetry;
    /** Seconds before a reconnect's first scan. */
    public int retryDelay;

    public interface GattConnectListener {
        void onTimeout();
    }

    public static class GattConfigBuilder {
        private final GattConfig config = new GattConfig();

        public GattConfigBuilder setConnectTimeout(int connectTimeout) {
            config.connectTimeout = connectTimeout;
            return this;
        }

        public GattConfigBuilder setScanTimeout(int scanTimeout) {
            config.scanTimeout = scanTimeout;
            return this;
        }

        public GattConfigBuilder setCommandTimeout(int commandTimeout) {
            config.commandTimeout = commandTimeout;
            return this;
        }

        public GattConfigBuilder setRetryCount(int retryCount) {
            config.retryCount = retryCount;
            return this;
        }

        public GattConfigBuilder setIdentification(String identification) {
            config.identification = identification;
            return this;
        }

        public GattConfigBuilder setConnectListener(GattConnectListener listener) {
            config.connectListener = listener;
            return this;
        }

        public GattConfigBuilder setScanInterval(int scanInterval) {
            config.scanInterval = scanInterval;
            return this;
        }

        public GattConfigBuilder setRecordType(String recordType) {
            config.recordType = recordType;
            return this;
        }

        public GattConfigBuilder setMaxRetry(int maxRetry) {
            config.maxRetry = maxRetry;
            return this;
        }

        public GattConfigBuilder setRetryDelay(int retryDelay) {
            config.retryDelay = retryDelay;
            return this;
        }

        public GattConfig build() {
            return config;
        }
    }
}
