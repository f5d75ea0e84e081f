// Plain stand-in for the host game (Minecraft), not its real API: only what this mod calls.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
