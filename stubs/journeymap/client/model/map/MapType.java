// Plain stand-in for the JourneyMap mod, not its real API: only what this mod calls.
package journeymap.client.model.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record MapType(String name, ResourceKey<Level> dimension) {
    public static MapType day(ResourceKey<Level> dimension) {
        return new MapType("day", dimension);
    }
}
