/*
 * Starts another application's static main method, either from a jar fetched by URL or from a
 * class on the current classpath. launch sorts the raw arguments into a jar URL, a main class name
 * and pass-through arguments, then takes one of two paths. With a URL it builds a JarClassLoader,
 * falls back to the name that loader reports when no class was given, and has the loader invoke
 * the class. Without a URL it looks the class up with Class.forName and calls main by reflection.
 * Every failure is logged and rethrown as a plain Exception whose message names the cause.
 */
package cern.accsoft.commons.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches the <code>main()</code> method of an application class, loaded either from a remote jar file given by its
 * URL or from the current classpath.
 */

public class AppLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppLauncher.class);
    /**
     * True when the DEBUG system property is set to any value at all, which makes debug also print
     * to standard output.
     */
    private static final boolean DEBUG = System.getProperty("DEBUG") != null;

    /**
     * The empty string, which isNotNull treats the same as null.
     */
    private static final String NULL_STRING = "";
    private static final String URL_TAG = "http://";
    private static final String JAR_TAG = ".jar";
    private static final String CERN_TAG = "cern.";

    private AppLauncher() {
    }

    /**
     * Launch the application given the input arguments<br>
     * An argument starting with "http://" and terminating with ".jar" (case is irrelevant) is taken as the URL of the
     * application jar file. An argument starting with "cern." is taken as the application class name/path; if none is
     * given, the main class name is read from the jar file. All other arguments are passed to the application.
     * 
     * @param args
     *            The URL to the main jar, the Main class name and the application arguments.
     */
    public static void launch(String[] args) throws Exception {
        URL appJarUrl = null;
        String appMainClassPath = null;
        ArrayList<String> appArgs = new ArrayList<String>();

        // Later arguments of the same kind overwrite earlier ones: with two jar URLs, only the
        // last is used.
        for (int i = 0; i < args.length; i++) {
            String currentArg = args[i];
            // prevent rubbish
            currentArg = currentArg.replace('\r', ' ');
            currentArg = currentArg.replace('\n', ' ');
            currentArg = currentArg.trim();

            // The URL test ignores case on both ends, while the CERN_TAG test below is
            // case-sensitive. An argument matching neither, including one that is empty after
            // trimming, is passed to the application.
            if (currentArg.toLowerCase().startsWith(URL_TAG) && currentArg.toLowerCase().endsWith(JAR_TAG)) {
                try {
                    appJarUrl = new URL(currentArg);
                } catch (MalformedURLException ex) {
                    // The MalformedURLException is kept as the cause.
                    throw new Exception("Invalid URL: " + currentArg + ".\nApplication exit...", ex);
                }
            } else if (currentArg.startsWith(CERN_TAG)) {
                // assume the coming string is our Application classpath
                appMainClassPath = currentArg;
            } else {
                // put current argument to the application arguments
                appArgs.add(currentArg);

            }
        }

        debug("  appMainClassPath= [" + appMainClassPath + "] \n" + "  appJarUrl=        [" + appJarUrl + "]\n"
                + "  appArgs=          [" + appArgs + "]");

        if (appJarUrl != null) {
            // File is on a remote server

            // load the jar file
            JarClassLoader jarClassLoader = null;

            try {
                debug(" Creating JarClassLoader for url [" + appJarUrl + "]");
                // Any exception here, not only an I/O one, is logged and wrapped.
                jarClassLoader = new JarClassLoader(appJarUrl);
            } catch (Exception ex) {
                LOGGER.error("I/O error while loading jar file at url: " + appJarUrl, ex);
                throw new Exception("I/O error while loading jar file at url: " + appJarUrl, ex);
            }

            // if we didn't get any application path from the cmd eval, then take
            // the main class name from the manifest file
            if (!isNotNull(appMainClassPath)) {
                // A class name given on the command line takes precedence over the one the loader
                // reports.
                try {
                    debug(" Getting appMainClassPath from jarClassLoader");
                    appMainClassPath = jarClassLoader.getMainClassName();
                } catch (IOException ex) {
                    LOGGER.error("Error while getting main class name from jar file.", ex);
                    throw new Exception("Error while getting main class name from jar file.", ex);
                }
            }

            // Checked again because the loader can also yield null or an empty name.
            if (!isNotNull(appMainClassPath)) {
                LOGGER
                        .error("No application name/path found neither from the command line argument "
                                + "nor from jar file.\nApplication exit...");
                throw new Exception("No application name/path found neither from "
                        + "the command line argument nor from jar file."
                        + "\nApplication exit...");
            }

            // invoke main method with the given arguments
            try {
                debug("Invoking " + appMainClassPath + ".main() with arguments " + appArgs);
                LOGGER.info("AppLauncher.launch() invoking " + appMainClassPath + ".main() with arguments" + appArgs);
                // The argument list is copied into a new String[] sized to fit.
                jarClassLoader.invokeClass(appMainClassPath, appArgs.toArray(new String[appArgs.size()]));
            } catch (ClassNotFoundException ex) {
                LOGGER.error("Class not found: " + appMainClassPath, ex);
                throw new Exception("Class not found: " + appMainClassPath, ex);
            } catch (NoSuchMethodException ex) {
                LOGGER.error("Class does not define a 'main()' method: " + appMainClassPath, ex);
                throw new Exception("Class does not define a 'main()' method: " + appMainClassPath, ex);
            } catch (InvocationTargetException ex) {
                LOGGER.error("Error while invoking 'main()' method on class: " + appMainClassPath, ex);
                // Here the wrapped cause is the exception thrown inside main itself, not the
                // reflective InvocationTargetException around it.
                throw new Exception("Error while invoking 'main()' method on class: " + appMainClassPath, ex
                        .getTargetException());
            }
        } else {
            // File is local
            if (!isNotNull(appMainClassPath)) {
                // With no jar URL there is no other source for the class name, so the command line
                // must supply it.
                LOGGER.error("No application name/path found from the command line argument."
                        + "\nApplication exit...");
                throw new Exception("No application name/path found from the command line argument."
                        + "\nApplication exit...");
            }

            // invoke main method with the given arguments
            try {
                Class<?> c = Class.forName(appMainClassPath);
                // getDeclaredMethod finds only a main declared on this class itself, not one
                // inherited from a superclass.
                Method main = c.getDeclaredMethod("main", new Class[] { String[].class });
                LOGGER.info("AppLauncher.launch() invoking " + c.getName() + ".main()");
                // The null receiver means main must be static; otherwise invoke throws
                // NullPointerException, which the catch below turns into the generic error.
                main.invoke(null, new Object[] { appArgs.toArray(new String[appArgs.size()]) });

            } catch (Throwable ex) {
                LOGGER.error("Error while invoking 'main()' method on class: " + appMainClassPath, ex);
                // Unlike the jar path, every Throwable is wrapped as caught, including errors and
                // the InvocationTargetException itself.
                throw new Exception("Error while invoking 'main()' method on class: " + appMainClassPath, ex);
            }
        }
    }

    /**
     * Returns false for null and for the empty string, true otherwise.
     */
    private static boolean isNotNull(String text) {
        if (text == null || text.equals(NULL_STRING)) {
            return false;
        }
        return true;
    }

    private static void debug(String debugMessage) {
        if (DEBUG == true) {
            System.out.println(" AppLauncher.launch():\n" + debugMessage);
        }
        // Logs at debug level independently of the DEBUG property.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(debugMessage);
        }
    }

}
