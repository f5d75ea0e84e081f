// Plain stand-in for the JourneyMap mod, not its real API: only what this mod calls.
package journeymap.client.cartography;

import java.util.ArrayList;
import java.util.List;

import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;

/** Draws chunks into the map: here it records what it drew, for the host to read. */
public class ChunkRenderController {
    private final List<Rendered> rendered = new ArrayList<>();

    public boolean renderChunk(RegionCoord regionCoord, MapType mapType, SnapshotChunkMD chunkMD) {
        rendered.add(new Rendered(regionCoord, mapType, chunkMD));
        return true;
    }

    public List<Rendered> rendered() {
        return rendered;
    }

    public record Rendered(RegionCoord regionCoord, MapType mapType, SnapshotChunkMD chunkMD) {}
}
