// Stand-in for the Supersonic mediation SDK's SupersonicFactory (plain replacement: the real SDK can't be
// had here). It hands out one shared stand-in agent.
package com.supersonic.mediationsdk.sdk;

public final class SupersonicFactory {
    private static SupersonicStandIn instance;

    private SupersonicFactory() {
    }

    public static synchronized Supersonic getInstance() {
        if (instance == null) instance = new SupersonicStandIn();
        return instance;
    }
}
