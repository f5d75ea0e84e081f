// Plain stand-in for the JourneyMap mod, not its real API: only what this mod calls.
package journeymap.client.model.region;

import java.io.File;

import journeymap.client.model.map.MapType;

/** A 32x32-chunk region of the map. */
public record RegionCoord(File worldDir, MapType mapType, int regionX, int regionZ) {
    public static RegionCoord fromChunkPos(File worldDir, MapType mapType, int chunkX, int chunkZ) {
        return new RegionCoord(worldDir, mapType, chunkX >> 5, chunkZ >> 5);
    }
}
