// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.network.protocol.common.custom;

/** A mod's own packet. */
public interface CustomPacketPayload {
}
