package com.ellevan.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

/** Deflate compression of encoded snapshots, and a content hash to spot unchanged ones. */
public final class SnapshotCompression {
    private SnapshotCompression() {
    }

    public static byte[] compress(byte[] raw) {
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Each deflate call fills at most 8192 bytes, so a large input takes several rounds. An
        // empty input still gives a valid stream, which decompresses to an empty array.
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        // Frees the deflater's native memory, which is otherwise held until it is collected.
        deflater.end();
        return out.toByteArray();
    }

    /** Returns null for bytes that are not valid compressed data, cut-short streams included. */
    public static byte[] decompress(byte[] compressed) {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    public static int fingerprint(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // Keeps the low 32 bits of the unsigned CRC, so 0xFFFFFFFF becomes -1. Different content
        // can share a fingerprint.
        return (int) crc.getValue();
    }
}
