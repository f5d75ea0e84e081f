package com.ellevan;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The mod's settings, read from a properties file; a missing file or key keeps the default. */
public final class Config {
    public static boolean enabled = true;
    private static int maxPendingApplies = 512;
    private static int maxAppliesPerTick = 4;

    private Config() {
    }

    /**
     * Every call resets all three settings, so a load without the file restores the defaults
     * rather than keeping earlier values.
     */
    public static void load(Path file) {
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Any value other than "true" (case ignored) gives false.
        enabled = Boolean.parseBoolean(properties.getProperty("enabled", "true"));
        // A value that is not a whole number throws NumberFormatException, and the load stops
        // there.
        maxPendingApplies = Integer.parseInt(properties.getProperty("maxPendingApplies", "512"));
        maxAppliesPerTick = Integer.parseInt(properties.getProperty("maxAppliesPerTick", "4"));
    }

    /** Received tiles buffered at most; past it the farthest are evicted. */
    public static int maxPendingApplies() {
        return maxPendingApplies;
    }

    /** Received tiles applied at most in one client tick. */
    public static int maxAppliesPerTick() {
        return maxAppliesPerTick;
    }
}
