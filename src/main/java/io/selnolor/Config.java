/*
 * Holds configuration values as private fields with defaults, and fills them in turn from a
 * properties file, from system properties carrying the "io.selnolor." prefix, and from prefixed
 * environment variables. Each source is reduced to a map of names to strings. load(Map) then
 * matches each name to a declared instance field by reflection and parses the string according to
 * that field's type. Dotted names address nested keys inside Map fields, later sources overwrite
 * earlier ones, and load() records the file URL last. compileEnabledPlugins derives the final
 * plugin list from the three plugin list fields.
 */
package io.selnolor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Config {
    private static final Logger logger = Logger.getLogger(Config.class.getName());

    private static final String DEFAULT_FILENAME = "immunio.properties";
    private static final String DEFAULT_LOG_FILE = "log/immunio.log";
    private static final String DEFAULT_HELLO_URL = "https://agent.vendor.example/";
    private static final String ENV_VAR_PREFIX = "IMMUNIO_";

    // This maps variable names to local field names if different
    private static Map<String, String> ALIASES = new HashMap<String, String>();
    static {
        ALIASES.put("helloURL", "helloUrl");
    }

    private boolean agentEnabled  = true;
    private boolean devMode       = false;
    private boolean debugMode     = false;

    private String hookHandlersDirectory = "lua-hooks/hooks";

    private String key    = "-default-";
    private String secret = "-default-";

    /**
     * Set in the constructor from the default URL constant, so it is non-null unless a setter or a
     * source replaces it.
     */
    private URL helloUrl;

    private String logFile              = DEFAULT_LOG_FILE;
    private Level logLevel              = Level.INFO;
    private boolean logTimings          = false;
    private boolean logRequestData      = false;
    private String defenceLogFile       = null;
    private Level defenceLogLevel       = Level.INFO;

    private int httpTimeout             = 30;
    /**
     * Left unset by default, so the host is null and the port below is 0.
     */
    private String httpProxyHost;
    private int httpProxyPort;

    private int maxSendQueueSize        = 500;
    private int maxReportInterval       = 10;
    private int minReportSize           = 10;
    private int maxReportSize           = 50;
    private int maxReportBytes          = 1500000;

    private int initialDelayMs          = 100;
    private int maxDelayMs              = 600000;

    private long readyTimeout           = 0L;

    private boolean codeProtectionPluginsEnabled = false;

    /**
     * Copied into a new ArrayList so that later changes through this list never touch the defaults
     * array; a source naming this field replaces the whole list.
     */
    private List<String> pluginsActive    = new ArrayList<String>(Arrays.asList(Agent.DEFAULT_PLUGINS));
    private List<String> pluginsDisabled  = new ArrayList<String>();
    private List<String> pluginsEnabled   = new ArrayList<String>();

    /**
     * Has no setter; it is filled only through dotted names such as "vmData.a.b", which load(Map)
     * hands to setMapKey to build nested maps.
     */
    private Map<String, Object> vmData = new HashMap<String, Object>();
    private String vmCustomFile = null;

    /**
     * Written at the end of load(). It stays null when load() was never called or when no config
     * file was found.
     */
    private URL source;

    private String trustStore           = null;

    /**
     * helloUrl is built here because a URL constructor throws the checked MalformedURLException,
     * which a plain field initialiser cannot handle.
     */
    public Config() {
        try {
            this.helloUrl = new URL(DEFAULT_HELLO_URL);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e); // should not happen
        }
    }

    public boolean isAgentEnabled() {
        return this.agentEnabled;
    }

    public void setAgentEnabled(boolean agentEnabled) {
        this.agentEnabled = agentEnabled;
    }

    public boolean isDevMode() {
        return this.devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getHookHandlersDirectory() {
        return this.hookHandlersDirectory;
    }

    public void setHookHandlersDirectory(String hookHandlersDirectory) {
        this.hookHandlersDirectory = hookHandlersDirectory;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return this.secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public URL getHelloURL() {
        return this.helloUrl;
    }

    public void setHelloURL(URL helloUrl) {
        this.helloUrl = helloUrl;
    }

    public String getLogFile() {
        return this.logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public Level getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public boolean getLogTimings() {
        return this.logTimings;
    }

    public void setLogTimings(boolean logTimings) {
        this.logTimings = logTimings;
    }

    public boolean getLogRequestData() {
        return this.logRequestData;
    }

    public void setLogRequestData(boolean logRequestData) {
        this.logRequestData = logRequestData;
    }

    public String getDefenceLogFile() {
        return this.defenceLogFile;
    }

    public void setDefenceLogFile(String defenceLogFile) {
        this.defenceLogFile = defenceLogFile;
    }

    public Level getDefenceLogLevel() {
        return this.defenceLogLevel;
    }

    public void setDefenceLogLevel(Level defenceLogLevel) {
        this.defenceLogLevel = defenceLogLevel;
    }

    public int getHTTPTimeout() {
        return this.httpTimeout;
    }

    public void setHTTPTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public String getHTTPProxyHost() {
        return this.httpProxyHost;
    }

    public void setHTTPProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public int getHTTPProxyPort() {
        return this.httpProxyPort;
    }

    public void setHTTPProxyPort(int httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public int getMaxSendQueueSize() {
        return this.maxSendQueueSize;
    }

    public void setMaxSendQueueSize(int maxSendQueueSize) {
        this.maxSendQueueSize = maxSendQueueSize;
    }

    public int getMaxReportInterval() {
        return this.maxReportInterval;
    }

    public void setMaxReportInterval(int maxReportInterval) {
        this.maxReportInterval = maxReportInterval;
    }

    public int getMinReportSize() {
        return this.minReportSize;
    }

    public void setMinReportSize(int minReportSize) {
        this.minReportSize = minReportSize;
    }

    public int getMaxReportSize() {
        return this.maxReportSize;
    }

    public void setMaxReportSize(int maxReportSize) {
        this.maxReportSize = maxReportSize;
    }

    public int getMaxReportBytes() {
        return this.maxReportBytes;
    }

    public void setMaxReportBytes(int maxReportBytes) {
        this.maxReportBytes = maxReportBytes;
    }

    public int getInitialDelayMs() {
        return this.initialDelayMs;
    }

    public void setInitialDelayMs(int initialDelayMs) {
        this.initialDelayMs = initialDelayMs;
    }

    public int getMaxDelayMs() {
        return this.maxDelayMs;
    }

    public void setMaxDelayMs(int maxDelayMs) {
        this.maxDelayMs = maxDelayMs;
    }

    public long getReadyTimeout() {
        return this.readyTimeout;
    }

    public void setReadyTimeout(long readyTimeout) {
        this.readyTimeout = readyTimeout;
    }

    public boolean getCodeProtectionPluginsEnabled() {
        return this.codeProtectionPluginsEnabled;
    }

    public void setCodeProtectionPluginsEnabled(boolean codeProtectionPluginsEnabled) {
        this.codeProtectionPluginsEnabled = codeProtectionPluginsEnabled;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this config.
     */
    public List<String> getPluginsActive() {
        return this.pluginsActive;
    }

    public void setPluginsActive(List<String> pluginsActive) {
        this.pluginsActive = pluginsActive;
    }

    public List<String> getPluginsDisabled() {
        return this.pluginsDisabled;
    }

    public void setPluginsDisabled(List<String> pluginsDisabled) {
        this.pluginsDisabled = pluginsDisabled;
    }

    public List<String> getPluginsEnabled() {
        return this.pluginsEnabled;
    }

    public void setPluginsEnabled(List<String> pluginsEnabled) {
        this.pluginsEnabled = pluginsEnabled;
    }

    /**
     * Returns an empty list whenever code protection plugins are off, whatever the lists hold.
     * Otherwise it starts from a copy of pluginsActive, drops entries found in pluginsDisabled,
     * then appends pluginsEnabled. Example: active [a, b, c], disabled [b], enabled [d] gives [a,
     * c, d]. A name that is both disabled and enabled still ends up in the result, because
     * additions come after removal.
     */
    public List<String> compileEnabledPlugins() {
        if (!getCodeProtectionPluginsEnabled()) {
            return new ArrayList<String>();
        }
        // Work on a copy so the configured list is left untouched
        List<String> enabledPlugins = new ArrayList<String>(getPluginsActive());
        // removeAll drops every occurrence of each disabled name, not just the first.
        enabledPlugins.removeAll(getPluginsDisabled());
        enabledPlugins.addAll(getPluginsEnabled());

        return enabledPlugins;
    }


    public String getTrustStore() {
        return this.trustStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }

    /**
     * Returns the live nested map that setMapKey writes into.
     */
    public Map<String, Object> getVMData() {
        return this.vmData;
    }

    public String getVMCustomFile() {
        return this.vmCustomFile;
    }

    public void setVMCustomFile(String vmCustomFile) {
        this.vmCustomFile = vmCustomFile;
    }

    /**
     * Sources are applied in this order, and each later one overwrites the earlier ones: file,
     * then "io.selnolor." system properties, then IMMUNIO_ environment variables.
     */
    public void load() throws IOException {
        // Null when every lookup step fails; the file step is then skipped and only system
        // properties and environment apply.
        URL url = getConfigFileURL();
        if (url != null) {
            logger.log(Level.INFO, "Loading config from " + url);

            // Load config from file
            Properties properties = new Properties();
            InputStream in = null;

            try {
                in = url.openStream();
                properties.load(in);
            }
            finally {
                // Closed in finally so the stream is released even when reading or parsing throws;
                // that exception still propagates to the caller.
                if (in != null) {
                    in.close();
                }
            }

            // File entries are applied unfiltered, so names in the file carry no prefix.
            load(properties);
        }

        // Overwrite config with anything from the system properties
        load(System.getProperties(), "io.selnolor.");

        // Overwrite config with anything from the environment
        loadFromEnv(System.getenv());

        // Assigned after all sources, so a property named "source" cannot leave its value here;
        // the field is null when no file was found.
        this.source = url;
    }

    public URL getSource() {
        return this.source;
    }

    /**
     * Tries three places and returns the first hit. First comes the path in system property
     * "io.selnolor.config.file", used whether or not that file exists. Next is the default file
     * name in the jar's directory, used only if it exists. Last is the default name as a context
     * class loader resource, which is null when absent.
     */
    private URL getConfigFileURL() throws IOException {
        try {
            // Try to detect property from system properties
            String path = System.getProperty("io.selnolor.config.file");
            if (path != null) {
                // Use config source specified
                return new File(path).toURI().toURL();
            }

            // Then attempt to load jar directory
            String jarPath = getJarPath();
            if (jarPath != null) {
                final File file = new File(jarPath, DEFAULT_FILENAME);
                if (file.exists()) {
                    return file.toURI().toURL();
                }
            }
        } catch (MalformedURLException e) {
            // A path that cannot form a URL surfaces as IOException, which load() already
            // declares.
            throw new IOException(e);
        }

        // Fallback to classpath
        return Thread.currentThread().getContextClassLoader().getResource(DEFAULT_FILENAME);
    }

    /**
     * Returns the parent directory of the name given by Loader.getJarFile().getName(), for example
     * "/opt/app" for "/opt/app/agent.jar". It returns null when that call throws IOException or
     * the name has no parent.
     */
    private String getJarPath() {
        try {
            return new File(Loader.getJarFile().getName()).getParent();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Load settings from Java properties.
     *
     * @param properties Java properties
     * @throws IOException
     */
    public void load(Properties properties) throws IOException {
        // Passes a null prefix, so every string property is kept under its full name.
        load(properties, null);

    }

    /**
     * Load settings from Java properties, optionally filtering by prefix.
     *
     * @param properties Java properties
     * @param filterPrefix Prefix to filter properties by or null for no filtering
     * @throws IOException
     */
    public void load(Properties properties, String filterPrefix) throws IOException {
        Map<String, String> map = new HashMap<String, String>();

        // stringPropertyNames covers only String keys and values, including defaults. With a
        // prefix, names lacking it are dropped. Example: "io.selnolor.logLevel" becomes "logLevel".
        for (String name : properties.stringPropertyNames()) {
            if (filterPrefix == null) {
                map.put(name, properties.getProperty(name));
            } else if (name.startsWith(filterPrefix)) {
                // The prefix match is case-sensitive, and the prefix is removed only once, from
                // the start.
                map.put(removePrefix(name, filterPrefix), properties.getProperty(name));
            }
        }

        load(map);
    }

    /**
     * Load settings from environment variables. Any variables starting with 'IMMUNIO_'
     * prefix will be normalised ('IMMUNIO_LOG_LEVEL' -> 'logLevel') and loaded.
     *
     * @param env Environment variables, e.g. from System.getenv()
     * @throws IOException
     */
    public void loadFromEnv(Map<String, String> env) throws IOException {
        // Variables lacking the prefix are ignored; the check is case-sensitive, and the rest of
        // each name goes through toCamelCase. Example: the prefix followed by "HELLO_URL" gives
        // "helloUrl", which matches the field directly.
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : env.entrySet()) {
            if (entry.getKey().startsWith(ENV_VAR_PREFIX)) {
                map.put(toCamelCase(removePrefix(entry.getKey(), ENV_VAR_PREFIX)), entry.getValue());
            }
        }

        load(map);
    }

    /**
     * Load settings from Map.
     *
     * @param properties Map of property names to values
     * @throws IOException
     */
    public void load(Map<String, String> properties) throws IOException {
        // Entries are applied in the map's iteration order. That order matters only when two names
        // reach the same field, such as "helloURL" and "helloUrl" in one map.
        for (Map.Entry<String,String> entry : properties.entrySet()) {
            String propName = entry.getKey();
            String value = entry.getValue();
            String fieldName = propName;
            String key = null;

            // Ignore our special 'config.file' property
            if (fieldName.equals("config.file")) {
                // Arrives as "config.file" once the system property prefix is stripped. It only
                // picks the file in getConfigFileURL; without this skip it would be split at its
                // dot and warned about as an unknown field "config".
                continue;
            }

            // Split off any property key (e.g. foo.bar becomes 'foo' with key 'bar')
            int dotIndex = fieldName.indexOf(".");
            // Only the first dot splits, so "vmData.a.b" gives field "vmData" and key "a.b". For
            // fields other than Map the key part is ignored, so "logLevel.x" still sets logLevel.
            if (dotIndex >= 0) {
                key = fieldName.substring(dotIndex+1);
                fieldName = fieldName.substring(0, dotIndex);
            }

            // Check class for field with matching name
            if (ALIASES.containsKey(fieldName)) {
                fieldName = ALIASES.get(fieldName);
            }

            Field field = null;
            try {
                // Looks only at fields declared directly on the runtime class, private ones
                // included; inherited fields are not found.
                field = getClass().getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // Ignore unknown fields
            }

            // Static fields such as the logger and the default constants are rejected, so sources
            // change only per-instance settings. Unknown names are logged and skipped rather than
            // failing the load.
            if (field == null || Modifier.isStatic(field.getModifiers())) {
                logger.log(Level.WARNING, "Ignoring unknown config: " + propName);
                continue;
            }

            // Set matching field by parsing value according to type of field
            Class<?> type = field.getType();
            try {
                if (type.equals(String.class)) {
                    field.set(this, value);
                } else if (type.equals(boolean.class)) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text, including "yes" or "1", gives false.
                    field.setBoolean(this, Boolean.parseBoolean(value));
                } else if (type.equals(int.class)) {
                    // A non-numeric or out-of-range value throws NumberFormatException. It is
                    // unchecked and not wrapped in IOException, so it ends the load with earlier
                    // entries already applied.
                    field.setInt(this, Integer.parseInt(value));
                } else if (type.equals(long.class)) {
                    field.setLong(this, Long.parseLong(value));
                } else if (type.equals(URL.class)) {
                    try {
                        field.set(this, new URL(value));
                    } catch (MalformedURLException e) {
                        throw new IOException("Bad URL format for " + propName, e);
                    }
                } else if (type.equals(Level.class)) {
                    field.set(this, Util.parseLogLevel(value));
                } else if (type.equals(List.class)) {
                    // Splits on commas and any whitespace after them, so "a, b,c" gives [a, b, c].
                    // The result replaces the whole list rather than adding to it.
                    field.set(this, Arrays.asList(value.split(",\\s*")));
                } else if (type.equals(Map.class)) {
                    // A Map field needs a dotted name, since the part after the dot names the key;
                    // a bare "vmData" fails the load.
                    if (key == null) {
                        throw new IOException("Bad key format for " + propName);
                    }
                    // Writes into the existing map, so several dotted names for one Map field add
                    // up rather than replace each other.
                    Map<Object,Object> map = (Map)field.get(this);
                    setMapKey(map, key, value);
                } else {
                    // Reached only by a field whose type none of the branches above handles; every
                    // field declared here has a handled type.
                    throw new IOException("Unsupported property type: " + type.getSimpleName());
                }
            } catch (IllegalAccessException e) {
                // Covers the checked exception from reflective get and set, and rethrows it with
                // the source name attached.
                throw new IOException("Error setting property: " + propName, e);
            }
        }
    }

    /**
     * Set Map key and value recursively, after parsing any number-like values.
     *
     * @param map Map to set key in, possibly nested.
     * @param key Key, with any value in dot-notation eg. "oneKey.nestedKey.key"
     * @param value The value to set
     */
    private void setMapKey(Map<Object,Object> map, String key, String value) {
        // Recurses one dot at a time. Key "a.b.c" finds or creates map "a", then map "b" inside
        // it, and stores the value under "c".
        int dotIndex = key.indexOf(".");
        if (dotIndex < 0) {
            // Coerce value into appropriate type if possible
            Object parsedValue = value;
            // Only exact lowercase "true" and "false" become Booleans; "True" stays a String.
            if (value.equals("true")) {
                parsedValue = true;
            } else if (value.equals("false")) {
                parsedValue = false;
            } else if (value.matches("-?\\d+")) {
                try {
                    parsedValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    // A digit string outside the int range, such as 3000000000, stays a String.
                }
            }
            map.put(key, parsedValue);
        } else {
            String parentKey = key.substring(0, dotIndex);
            String childKey = key.substring(dotIndex+1);

            @SuppressWarnings("unchecked")
            Map<Object,Object> childMap = (Map<Object,Object>)map.get(parentKey);
            // A missing parent map is created and linked in before recursing, so later keys
            // sharing that prefix reuse it.
            if (childMap == null) {
                childMap = new HashMap<Object,Object>();
                map.put(parentKey, childMap);
            }

            setMapKey(childMap, childKey, value);
        }
    }

    /**
     * Remove the given prefix from beginning of text if present.
     *
     * @param text The text to remove prefix from
     * @param prefix The prefix to remove
     * @return The text without prefix
     */
    private String removePrefix(String text, String prefix) {
        // The prefix is quoted so its dots match literally, and it is anchored to the start.
        // Example: "io.selnolor.x" becomes "x".
        return text.replaceFirst("^" + Pattern.quote(prefix), "");
    }

    /**
     * Convert text to lower camel case.
     *
     * @param text The text to convert
     * @return The text in lower camel case
     */
    private String toCamelCase(String text) {
        // Text that already starts lowercase is returned unchanged, so a name like "logLevel"
        // passes through untouched.
        if (Character.isLowerCase(text.codePointAt(0))) {
            return text;
        }

        // Each underscore followed by an uppercase letter is dropped and that letter kept upper;
        // all other characters are lowercased. Example: "LOG_LEVEL" matches "_L", giving "log" +
        // "L" + "evel" = "logLevel".
        Matcher m = Pattern.compile("_([A-Z])").matcher(text);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            sb.append(text.substring(last, m.start()).toLowerCase());
            sb.append(m.group(1).toUpperCase());
            last = m.end();
        }
        // Appends the tail after the last match, or the whole text lowercased when nothing
        // matched, so "DEVMODE" gives "devmode", which names no field.
        sb.append(text.substring(last).toLowerCase());
        return sb.toString();
    }

    @Override
    public String toString() {
        // Builds one line per setting between "<Config" and ">"; proxy, defence log and vmData
        // settings are not listed.
        StringBuilder out = new StringBuilder();
        // source is null when no file was loaded, and String.format then prints "null".
        out.append(String.format("<Config (loaded from %s)\n", this.source));
        out.append(String.format("\tagentEnabled = %s\n", this.agentEnabled));
        out.append(String.format("\tdevMode = %s\n", this.devMode));
        out.append(String.format("\tdebugMode = %s\n", this.debugMode));
        out.append(String.format("\thookHandlersDirectory = %s\n", this.hookHandlersDirectory));
        out.append(String.format("\tvmCustomFile = %s\n", this.vmCustomFile));
        out.append(String.format("\tkey = %s\n", this.key));
        // The secret is masked as asterisks whenever it is set; only a null secret prints, as
        // "null".
        out.append(String.format("\tsecret = %s\n", this.secret == null ? null : "********"));
        out.append(String.format("\thelloUrl = %s\n", this.helloUrl));
        out.append(String.format("\tlogFile = %s\n", this.logFile));
        out.append(String.format("\tlogLevel = %s\n", this.logLevel));
        out.append(String.format("\tlogTimings = %s\n", this.logTimings));
        out.append(String.format("\tlogRequestData = %s\n", this.logRequestData));
        out.append(String.format("\thttpTimeout = %s\n", this.httpTimeout));
        out.append(String.format("\tmaxSendQueueSize = %s\n", this.maxSendQueueSize));
        out.append(String.format("\tmaxReportInterval = %s\n", this.maxReportInterval));
        out.append(String.format("\tminReportSize = %s\n", this.minReportSize));
        out.append(String.format("\tmaxReportSize = %s\n", this.maxReportSize));
        out.append(String.format("\tmaxReportBytes = %s\n", this.maxReportBytes));
        out.append(String.format("\tinitialDelayMs = %s\n", this.initialDelayMs));
        out.append(String.format("\tmaxDelayMs = %s\n", this.maxDelayMs));
        out.append(String.format("\treadyTimeout = %s\n", this.readyTimeout));
        out.append(String.format("\tcodeProtectionPluginsEnabled = %s\n", this.codeProtectionPluginsEnabled));
        out.append(String.format("\tpluginsActive = %s\n", this.pluginsActive));
        out.append(String.format("\tpluginsDisabled = %s\n", this.pluginsDisabled));
        out.append(String.format("\tpluginsEnabled = %s\n", this.pluginsEnabled));
        out.append(String.format("\ttrustStore = %s\n", this.trustStore));
        out.append(">");
        return out.toString();
    }
}
