// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Reads and writes through a Netty buffer. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public void readBytes(byte[] destination) {
        source.readBytes(destination);
    }

    public int readInt() {
        return source.readInt();
    }

    public void writeInt(int value) {
        source.writeInt(value);
    }

    public boolean release() {
        return source.release();
    }
}
