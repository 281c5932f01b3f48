/*
 * Converts configuration text to a java.util.logging level.
 */
package io.selnolor;

import java.util.Locale;
import java.util.logging.Level;

public class Util {
    /**
     * Parse the name or numeric value of a log level, in any letter case.
     *
     * @param value The text of the level, e.g. "fine", "WARNING" or "500"
     * @return The level named
     * @throws IllegalArgumentException When the text names no level
     */
    public static Level parseLogLevel(String value) {
        return Level.parse(value.toUpperCase(Locale.ROOT));
    }
}
