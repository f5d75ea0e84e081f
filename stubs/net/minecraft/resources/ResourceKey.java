// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.resources;

/** Names a registry entry, such as a dimension. */
public record ResourceKey<T>(Identifier identifier) {}
