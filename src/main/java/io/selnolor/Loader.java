/*
 * Finds the jar holding this library from the class's protection-domain code source, then opens it
 * as a JarFile. It throws whenever no jar can be located, so callers can fall back to another
 * source, as the tests show.
 */
package io.selnolor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.JarFile;

public class Loader {
    /**
     * The jar that this class was loaded from.
     *
     * @return The jar holding the library
     * @throws IOException When the code source is unknown or is not a jar, such as a classes folder
     */
    public static JarFile getJarFile() throws IOException {
        CodeSource codeSource = Loader.class.getProtectionDomain().getCodeSource();
        if (codeSource == null) {
            throw new IOException("No code source for " + Loader.class.getName());
        }
        File file;
        try {
            // toURI decodes percent-escaped characters such as spaces, which the raw URL path
            // would keep encoded.
            file = new File(codeSource.getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        // A classes directory, as when running from a build output folder, is refused here instead
        // of failing inside the JarFile constructor.
        if (!file.isFile()) {
            throw new IOException("Not loaded from a jar: " + file);
        }
        return new JarFile(file);
    }
}
