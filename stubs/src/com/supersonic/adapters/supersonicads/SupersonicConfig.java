// Stand-in for the Supersonic SDK's SupersonicConfig (plain replacement: the real SDK can't be had here).
// The settings are only kept.
package com.supersonic.adapters.supersonicads;

import java.util.Map;

public class SupersonicConfig {
    private static SupersonicConfig instance;

    private Map<String, String> offerwallCustomParams;
    private Map<String, String> rewardedVideoCustomParams;
    private boolean clientSideCallbacks;

    private SupersonicConfig() {
    }

    public static synchronized SupersonicConfig getConfigObj() {
        if (instance == null) instance = new SupersonicConfig();
        return instance;
    }

    public void setOfferwallCustomParams(Map<String, String> params) {
        offerwallCustomParams = params;
    }

    public void setRewardedVideoCustomParams(Map<String, String> params) {
        rewardedVideoCustomParams = params;
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks) {
        this.clientSideCallbacks = clientSideCallbacks;
    }
}
