// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess = new RegistryAccess();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
