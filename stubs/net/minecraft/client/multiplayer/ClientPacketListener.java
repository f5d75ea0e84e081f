// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The connection to the game's server: keeps what it was sent, in order, for the host to read. */
public final class ClientPacketListener {
    private final List<CustomPacketPayload> sent = new ArrayList<>();

    /**
     * Kept in a list, not sent anywhere.
     */
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
    }

    public List<CustomPacketPayload> sent() {
        return sent;
    }
}
