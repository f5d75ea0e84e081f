// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.client.player;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** The player, in the level and at the chunk that the host gives. */
public record LocalPlayer(Level level, ChunkPos chunkPosition) {}
