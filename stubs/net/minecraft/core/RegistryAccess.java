// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.core;

/** The game's registries; nothing here reads them. */
public final class RegistryAccess {
}
