/*
 * Checks AppLauncher.launch with RecordingApp, whose main keeps its arguments in a static field:
 * once by class name from the classpath, once from a jar fetched over HTTP. A JDK HttpServer on a
 * free local port serves files of the temporary directory, so a test writes a jar there with
 * TestJars and passes its URL. The failure test expects messages that report a missing application
 * or name an unknown class.
 */
package cern.accsoft.commons.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class AppLauncherTest {

    /** The application launched: it records the arguments its main got. */
    public static class RecordingApp {

        /**
         * Static so the test can read what main received; serveJars resets it so a value left by
         * an earlier test cannot pass.
         */
        static String[] received;

        public static void main(String[] args) {
            received = args;
        }
    }

    private static final String NO_NAME = "No application name/path found";

    @TempDir
    Path served;

    private HttpServer server;

    @BeforeEach
    void serveJars() throws Exception {
        RecordingApp.received = null;
        // Port 0 lets the system pick a free port, which jarUrl reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading slash of the request path makes "/app.JAR" resolve to a file
            // inside the temporary directory.
            byte[] jar = Files.readAllBytes(served.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void launchesFromTheClasspathWithTheOtherArguments() throws Exception {
        // The expected result shows that the argument naming the application is removed and the
        // others are trimmed, " two\r\n" becoming "two", while an argument before it stays.
        AppLauncher.launch(new String[] { "one", RecordingApp.class.getName(), " two\r\n" });

        assertArrayEquals(new String[] { "one", "two" }, RecordingApp.received);
    }

    @Test
    void launchesTheMainClassOfAJarAtAnHttpUrl() throws Exception {
        // The extension is in upper case, and the test still expects the URL to be launched as a
        // jar.
        TestJars.write(served.resolve("app.JAR"), new String[] { "Main-Class", RecordingApp.class.getName() },
                RecordingApp.class);

        AppLauncher.launch(new String[] { "one", jarUrl("app.JAR"), "two" });

        assertArrayEquals(new String[] { "one", "two" }, RecordingApp.received);
    }

    @Test
    void failsWithoutAnApplicationOrWithAnUnknownOne() throws Exception {
        // With no attributes the manifest holds only Manifest-Version, so it has no Main-Class.
        TestJars.write(served.resolve("nomain.jar"), new String[0]);

        assertMessage(NO_NAME, new String[] { "one" });
        assertMessage(NO_NAME, new String[] { jarUrl("nomain.jar"), "one" });
        // An unknown class must appear by name in the message.
        assertMessage("cern.NoSuchApp", new String[] { "cern.NoSuchApp" });
    }

    private String jarUrl(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private static void assertMessage(String expected, String[] args) {
        Exception ex = assertThrows(Exception.class, () -> AppLauncher.launch(args));
        assertTrue(ex.getMessage().contains(expected), ex.getMessage());
    }
}
