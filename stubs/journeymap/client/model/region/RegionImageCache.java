// Plain stand-in for the JourneyMap mod, not its real API: only what this mod calls.
package journeymap.client.model.region;

/** Holds the map's region images; here it counts the texture flushes. */
public final class RegionImageCache {
    public static final RegionImageCache INSTANCE = new RegionImageCache();

    private int flushes;

    private RegionImageCache() {
    }

    public void updateTextures(boolean forceFlush, boolean async) {
        flushes++;
    }

    public int flushes() {
        return flushes;
    }
}
