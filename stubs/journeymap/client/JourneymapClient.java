// Plain stand-in for the JourneyMap mod, not its real API: only what this mod calls.
package journeymap.client;

import journeymap.client.cartography.ChunkRenderController;

public final class JourneymapClient {
    private static final JourneymapClient INSTANCE = new JourneymapClient();

    /** Set by the host while JourneyMap maps the world. */
    public boolean mapping;
    /** The host may replace it, or set it to null. */
    public ChunkRenderController chunkRenderController = new ChunkRenderController();

    private JourneymapClient() {
    }

    public static JourneymapClient getInstance() {
        return INSTANCE;
    }

    public boolean isMapping() {
        return mapping;
    }

    public ChunkRenderController getChunkRenderController() {
        return chunkRenderController;
    }
}
