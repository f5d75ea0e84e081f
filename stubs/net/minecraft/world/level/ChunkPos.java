// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {}
