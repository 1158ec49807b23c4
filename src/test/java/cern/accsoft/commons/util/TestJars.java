/*
 * Builds jar files for the tests from manifest attributes and class files copied from the running
 * class path.
 */
package cern.accsoft.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Writes jars for the tests. */
final class TestJars {

    private TestJars() {
    }

    /**
     * Writes a jar with a manifest of the given main attributes (name, value, ...) and copies of the compiled classes.
     */
    static Path write(Path jar, String[] attributes, Class<?>... classes) throws IOException {
        Manifest manifest = new Manifest();
        // Without Manifest-Version the manifest's main attributes are not written.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The array holds name, value pairs; an odd length fails with an index out of bounds.
        for (int i = 0; i < attributes.length; i += 2) {
            manifest.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
        }
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
            for (Class<?> c : classes) {
                // Resource path from the binary name; a nested class keeps its $, so RecordingApp
                // becomes cern/accsoft/commons/util/AppLauncherTest$RecordingApp.class.
                String entry = c.getName().replace('.', '/') + ".class";
                jarOut.putNextEntry(new JarEntry(entry));
                // The bytes come through the class's own loader, so the jar gets the same compiled
                // class the test is running.
                try (InputStream in = c.getClassLoader().getResourceAsStream(entry)) {
                    in.transferTo(jarOut);
                }
            }
        }
        return jar;
    }
}
