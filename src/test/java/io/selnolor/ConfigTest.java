/*
 * Checks how Config gathers settings from a named file, system properties, the classpath, an
 * environment map and a Properties object. It also checks how each field type is parsed, how the
 * enabled plugin list is compiled, and that toString masks the secret. Tests share JVM system
 * properties and the classpath folder, so both are restored after use.
 */
package io.selnolor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import org.junit.After;
import org.junit.Test;

public class ConfigTest {
    /**
     * System properties are global to the JVM, so clearing them after each test keeps the file
     * path and key from leaking into later tests.
     */
    @After
    public void clearSystemProperties() {
        System.clearProperty("io.selnolor.config.file");
        System.clearProperty("io.selnolor.key");
    }

    /**
     * Reads a private static String of Config by reflection, so the tests use Config's own file
     * name and environment prefix rather than copies.
     */
    private static String constant(String name) throws Exception {
        Field field = Config.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /**
     * Builds Properties from alternating name and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1.
     */
    private static Config loaded(String... nameValuePairs) throws IOException {
        Properties properties = new Properties();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            properties.setProperty(nameValuePairs[i], nameValuePairs[i + 1]);
        }
        Config config = new Config();
        config.load(properties);
        return config;
    }

    @Test
    public void loadReadsNamedFileThenSystemProperties() throws Exception {
        File file = File.createTempFile("config", ".properties");
        file.deleteOnExit();
        // Every setting is in the file, but the assertions show the system property wins for key
        // while secret and httpTimeout keep their file values.
        Files.write(file.toPath(), "key=fromFile\nsecret=fromFile\nhttpTimeout=7\n".getBytes("UTF-8"));
        System.setProperty("io.selnolor.config.file", file.getPath());
        System.setProperty("io.selnolor.key", "fromProperty");

        Config config = new Config();
        config.load();
        assertEquals("fromProperty", config.getKey());
        assertEquals("fromFile", config.getSecret());
        assertEquals(7, config.getHTTPTimeout());
        // getSource reports the URL of the file that was actually read.
        assertEquals(file.toURI().toURL(), config.getSource());
    }

    @Test
    public void loadFallsBackToClasspathOutsideAJar() throws Exception {
        // The test classes are a folder, not a jar, so Loader refuses and the classpath is used.
        URL root = Thread.currentThread().getContextClassLoader().getResource("");
        // Writes the default-named file into the root of the test classes so the classpath lookup
        // finds it; the finally block deletes it so later tests see no such file.
        File file = new File(new File(root.toURI()), constant("DEFAULT_FILENAME"));
        Files.write(file.toPath(), "maxReportSize=3\n".getBytes("UTF-8"));
        try {
            Config config = new Config();
            config.load();
            assertEquals(3, config.getMaxReportSize());
            assertEquals(file.toURI().toURL(), config.getSource());
        } finally {
            file.delete();
        }
    }

    @Test
    public void loadFromEnvTakesOnlyPrefixedNamesInCamelCase() throws Exception {
        // Only names starting with the prefix are taken, and the getters show that LOG_LEVEL and
        // HELLO_URL reach the logLevel and helloURL settings.
        String prefix = constant("ENV_VAR_PREFIX");
        Map<String, String> env = new HashMap<String, String>();
        env.put(prefix + "LOG_LEVEL", "severe");
        env.put(prefix + "HELLO_URL", "http://localhost:8080/");
        env.put("KEY", "notPrefixed");

        Config config = new Config();
        config.loadFromEnv(env);
        assertEquals(Level.SEVERE, config.getLogLevel());
        assertEquals(new URL("http://localhost:8080/"), config.getHelloURL());
        // The unprefixed KEY is ignored, leaving the default value.
        assertEquals("-default-", config.getKey());
    }

    @Test
    public void loadPropertiesParsesEachFieldType() throws Exception {
        // One property per field type: a string, a boolean in any case, an int, a long beyond int
        // range, a URL, a level, and a comma list whose spaces are trimmed. The vmData entries are
        // also included, and noSuchField is ignored rather than rejected.
        Config config = loaded("trustStore", "store.jks", "devMode", "TRUE", "httpTimeout", "5",
                "readyTimeout", "3000000000", "helloURL", "http://localhost/", "logLevel", "fine",
                "pluginsEnabled", "a, b,c", "vmData.a.b", "true", "vmData.c", "false",
                "vmData.n", "-12", "vmData.ms", "1765880000000", "noSuchField", "x");
        assertEquals("store.jks", config.getTrustStore());
        assertTrue(config.isDevMode());
        assertEquals(5, config.getHTTPTimeout());
        assertEquals(3000000000L, config.getReadyTimeout());
        assertEquals(new URL("http://localhost/"), config.getHelloURL());
        assertEquals(Level.FINE, config.getLogLevel());
        assertEquals(Arrays.asList("a", "b", "c"), config.getPluginsEnabled());
        // Dotted vmData names nest maps, so vmData.a.b becomes a map under "a" holding "b". "true"
        // and "false" become Booleans and -12 becomes an Integer, but 1765880000000 is beyond int
        // range and stays a String.
        Map<String, Object> vmData = config.getVMData();
        assertEquals(Collections.singletonMap("b", true), vmData.get("a"));
        assertEquals(false, vmData.get("c"));
        assertEquals(-12, vmData.get("n"));
        assertEquals("1765880000000", vmData.get("ms"));
    }

    @Test
    public void loadPropertiesRefusesBadValues() throws Exception {
        // A malformed URL and a bare vmData with no dotted name both surface as IOException.
        for (String[] bad : new String[][] {{"helloURL", "not a url"}, {"vmData", "x"}}) {
            try {
                loaded(bad);
                fail("accepted " + bad[0] + "=" + bad[1]);
            } catch (IOException expected) {
            }
        }
        // A misspelt level throws IllegalArgumentException from Level.parse rather than an
        // IOException.
        try {
            loaded("logLevel", "fien");
            fail("accepted a misspelt level");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void compileEnabledPluginsNeedsCodeProtection() throws Exception {
        // The defaults are copied before the next line so the expectation rests on the untouched
        // array.
        List<String> defaults = new ArrayList<String>(Arrays.asList(Agent.DEFAULT_PLUGINS));
        // Each Config changes only its own copy of the defaults.
        new Config().getPluginsActive().set(0, "changed");
        // Disabling the first default and enabling extra is not enough on its own: without code
        // protection compileEnabledPlugins returns an empty list.
        Config config = loaded("pluginsDisabled", defaults.get(0), "pluginsEnabled", "extra");
        assertTrue(config.compileEnabledPlugins().isEmpty());

        config.setCodeProtectionPluginsEnabled(true);
        // With protection on, the result is the remaining defaults in order followed by the
        // enabled extra: command-injection, xss, extra.
        List<String> expected = new ArrayList<String>(defaults.subList(1, defaults.size()));
        expected.add("extra");
        assertEquals(expected, config.compileEnabledPlugins());
    }

    @Test
    public void toStringMasksSecretAndShowsKey() throws Exception {
        // The key appears in plain text, while the secret is replaced by eight asterisks and never
        // printed.
        String text = loaded("key", "theKey", "secret", "theSecret").toString();
        assertTrue(text.contains("key = theKey"));
        assertFalse(text.contains("theSecret"));
        assertTrue(text.contains("secret = ********"));
    }
}
