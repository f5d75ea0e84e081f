// Plain stand-in for the JourneyMap mod, not its real API: only what this mod calls.
package journeymap.client.io;

import java.io.File;

import net.minecraft.client.Minecraft;

public final class FileHandler {
    private FileHandler() {
    }

    /** The world's map folder while the game has a level, else null; nothing is written there. */
    public static File getJMWorldDir(Minecraft mc) {
        return mc.level == null ? null : new File("journeymap/data/mp", "world");
    }
}
