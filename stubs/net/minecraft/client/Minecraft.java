// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/** The game client; the host sets the world, the player and the connection. */
public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    /** Null while there is no connection to a server. */
    public ClientPacketListener connection;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * No player check here, unlike the game.
     */
    public ClientPacketListener getConnection() {
        return connection;
    }
}
