/*
 * Stand-in for the ad SDK's settings provider (an ad service, not rebuilt here). No settings come
 * from a server, so the config script is empty.
 */
package com.mbridge.msdk.setting.util;

public class ConfigScriptProvider {

    private static final ConfigScriptProvider INSTANCE = new ConfigScriptProvider();

    public static ConfigScriptProvider getInstance() {
        return INSTANCE;
    }

    public String getScript() {
        return "";
    }
}
