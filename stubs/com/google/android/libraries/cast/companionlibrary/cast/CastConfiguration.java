// Stand-in for the Cast Companion Library's CastConfiguration (the library is not served): the
// receiver app id and the options the app sets.
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {
    private final String applicationId;
    private final boolean autoReconnect;
    private final boolean wifiReconnection;
    private final boolean debug;

    CastConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        autoReconnect = builder.autoReconnect;
        wifiReconnection = builder.wifiReconnection;
        debug = builder.debug;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean isAutoReconnectEnabled() {
        return autoReconnect;
    }

    public boolean isWifiReconnectionEnabled() {
        return wifiReconnection;
    }

    public boolean isDebugEnabled() {
        return debug;
    }

    public static class Builder {
        private final String applicationId;
        private boolean autoReconnect;
        private boolean wifiReconnection;
        private boolean debug;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public Builder enableAutoReconnect() {
            autoReconnect = true;
            return this;
        }

        public Builder enableWifiReconnection() {
            wifiReconnection = true;
            return this;
        }

        public Builder enableDebug() {
            debug = true;
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }
    }
}
