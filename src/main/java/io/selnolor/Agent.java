/*
 * Supplies the default plugin names that each Config and the tests start from.
 */
package io.selnolor;

public class Agent {
    /**
     * Names of the plugins that are active by default. Config copies this array, so it is never
     * changed through a Config.
     */
    public static final String[] DEFAULT_PLUGINS = {"sql-injection", "command-injection", "xss"};
}
