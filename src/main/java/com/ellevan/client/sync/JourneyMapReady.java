package com.ellevan.client.sync;

import journeymap.client.JourneymapClient;

/** Whether JourneyMap can take and give map data now. */
public final class JourneyMapReady {
    private JourneyMapReady() {
    }

    public static boolean isReady() {
        JourneymapClient jm = JourneymapClient.getInstance();
        // A null instance counts as not ready.
        return jm != null && jm.isMapping();
    }
}
