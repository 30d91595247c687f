// Stand-in for the Cast Companion Library's CastConfiguration (the library is not served): the
// receiver app id and auto-reconnect (the Wi-Fi reconnection and debug options change nothing here).
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {
    private final String applicationId;
    private final boolean autoReconnect;

    CastConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        autoReconnect = builder.autoReconnect;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isAutoReconnectEnabled() {
        return autoReconnect;
    }

    public static class Builder {
        private final String applicationId;
        private boolean autoReconnect;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder enableAutoReconnect() {
            autoReconnect = true;
            return this;
        }

        public Builder enableWifiReconnection() {
            return this;
        }

        public Builder enableDebug() {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }
    }
}
