/*
 * Runs with no arguments; any exception from loading or printing propagates out of main and ends
 * the program.
 */
import io.selnolor.Config;

/** Loads the settings as the agent would, then prints them and the enabled plugins. */
public class ShowConfig {
    public static void main(String[] args) throws Exception {
        Config config = new Config();
        config.load();
        System.out.println(config);
        System.out.println("enabled plugins: " + config.compileEnabledPlugins());
    }
}
