package cern.accsoft.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassLoaderJarInfoTest {

    @Test
    void reportsTheJarsOfTheClassLoadersOfAnObject(@TempDir Path dir) throws Exception {
        // The expectations below require the quotes around the vendor to be stripped and the
        // implementation version 20091231 to be reported as 31.12.2009.
        Path jar = TestJars.write(dir.resolve("Info-Lib.jar"), new String[] { "Implementation-Vendor",
                "\"Some Vendor\"", "Specification-Version", "2.1", "Implementation-Version", "20091231" },
                ClassLoaderJarInfo.class, JarInfo.class);

        // With the platform loader as parent, the application class path is not consulted, so the
        // classes must come from the new jar.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, ClassLoader
                .getPlatformClassLoader())) {
            Class<?> infoClass = loader.loadClass(ClassLoaderJarInfo.class.getName());
            // A different Class object proves this copy was loaded from the jar and not from the
            // test classpath.
            assertNotSame(ClassLoaderJarInfo.class, infoClass);

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // The autoflush stream makes everything main prints reach the buffer.
            System.setOut(new PrintStream(printed, true));
            try {
                infoClass.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } finally {
                // Restored in finally so a failing main does not leave System.out redirected for
                // later tests.
                System.setOut(out);
            }
            assertTrue(printed.toString().contains("info-lib.jar"), printed.toString());

            // "INFO-lib" finds the jar named Info-Lib.jar, so the lookup ignores case and the .jar
            // suffix.
            Object info = infoClass.getMethod("getJarInfo", String.class, Object.class).invoke(null, "INFO-lib",
                    infoClass.getConstructor().newInstance());
            assertEquals("Some Vendor", field(info, "vendor"));
            assertEquals("2.1", field(info, "version"));
            assertEquals("31.12.2009", field(info, "version2"));
            // JarInfo has no equals, so this passes only if the lookup by the full name returns
            // the same instance.
            assertEquals(info, infoClass.getMethod("getJarInfo", String.class, Object.class).invoke(null,
                    "Info-Lib.jar", infoClass.getConstructor().newInstance()));
        }
    }

    private static Object field(Object jarInfo, String name) throws ReflectiveOperationException {
        // Reflection is needed because the copy's JarInfo is a different class from the test's and
        // cannot be cast to it.
        return jarInfo.getClass().getField(name).get(jarInfo);
    }
}
