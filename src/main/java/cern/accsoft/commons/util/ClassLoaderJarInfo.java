/*
 * Collects manifest details of every jar reachable through the class-loader chain of a given
 * object's class, and caches them in a static map keyed by lower-case jar file name.
 * getLoadedJarInfo walks from that class loader up through its parents and opens each jar URL of
 * every URLClassLoader it meets. For each jar it records the loader's class name, the jar's path
 * and name, its vendor and two versions in a JarInfo. getJarInfo normalises a name and looks it up
 * in a fresh result of that walk, and main prints everything found. The cache is never cleared, so
 * results also include jars found in earlier calls for other objects.
 */
package cern.accsoft.commons.util;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Get Jar information for all the jars currently loaded by the CLASS Loader containing given CLASS Two methods are
 * available : - getLoadedJarInfo(Object object) : Retrieve information for all jars - getJarInfo(String jarName,
 * Object object) : Retrieve information for the jar of given jarName
 */

public class ClassLoaderJarInfo {

    public static final String JAR_EXT = ".jar";

    private static final String NULL_STRING = "";
    private static final String URL_SEPARATOR = "/";
    private static final String IMPLEMENTATION_VENDOR = "Implementation-Vendor";
    private static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    private static final String SPECIFICATION_VENDOR = "Specification-Vendor";
    private static final String SPECIFICATION_VERSION = "Specification-Version";

    /**
     * Shared by all calls and guarded by the synchronized getLoadedJarInfo; the first JarInfo
     * stored for a name is kept for good.
     */
    private static final HashMap<String, JarInfo> jarInfoHMap = new HashMap<String, JarInfo>();

    public ClassLoaderJarInfo() {
    }

    /**
     * It retrieves all JARs info which the ClassLoader for the object (and its parents) has loaded.
     * 
     * @param object
     * @return HashMap contains JarInfo and accessed by the name of the JAR.
     */
    public static synchronized HashMap<String, JarInfo> getLoadedJarInfo(Object object) {
        // A class loaded by the bootstrap loader has a null loader, so the loop is skipped and
        // only the current cache is returned. A null object throws NullPointerException here;
        // getJarInfo checks for it first.
        ClassLoader cl = object.getClass().getClassLoader();
        JarFile jarFile = null;

        while (cl != null) {
            // Loaders of other types contribute no jars, but their parents are still visited.
            if (cl instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) cl).getURLs();

                for (int i = 0; i < urls.length; i++) {
                    // The extension test is case-sensitive, so a URL ending in upper-case .JAR is
                    // skipped.
                    if (urls[i] != null && urls[i].toString().endsWith(JAR_EXT)) {
                        try {
                            // To get manifest of the jar file, you need to create a JarURLConnection or convert the
                            // url into a
                            // path(URL.getPath()) or stream(url.getContentStream()) and give it to JarInputStream()
                            URL url = new URL("jar:" + urls[i].toExternalForm() + "!" + URL_SEPARATOR);
                            // A jar: URL with a trailing "!/" points at the archive root, which
                            // lets the connection hand back the JarFile and its manifest.
                            JarURLConnection conn = (JarURLConnection) url.openConnection();
                            jarFile = conn.getJarFile();
                            // A jar without a manifest gives null here, the next call throws, and
                            // the catch below skips that jar.
                            Manifest manifest = jarFile.getManifest();
                            Attributes mainAttributes = manifest.getMainAttributes();

                            JarInfo jarInfo = new JarInfo();
                            jarInfo.classLoaderName = cl.getClass().getName();
                            jarInfo.jarPath = urls[i].toExternalForm();

                            if (jarInfo.jarPath != null && jarInfo.jarPath.lastIndexOf(URL_SEPARATOR) != -1) {
                                // The name is the text after the last slash. For example, a path
                                // ending in /lib/Foo.jar gives Foo.jar, which is lowered to
                                // foo.jar next.
                                jarInfo.jarName = jarInfo.jarPath.substring(jarInfo.jarPath.lastIndexOf(URL_SEPARATOR)
                                        + 1);
                            } else {
                                jarInfo.jarName = NULL_STRING;
                            }
                            // Lower-casing makes lookups case-insensitive; getJarInfo lowers its
                            // argument the same way.
                            jarInfo.jarName = jarInfo.jarName.toLowerCase();

                            if (isNotNull(mainAttributes.getValue(IMPLEMENTATION_VENDOR))) {
                                // Quotes are removed and spaces trimmed. Implementation-Vendor is
                                // preferred, Specification-Vendor is the fallback and the empty
                                // string the last resort.
                                jarInfo.vendor = removeChar(mainAttributes.getValue(IMPLEMENTATION_VENDOR), '"').trim();
                            }

                            if (jarInfo.vendor == null && isNotNull(mainAttributes.getValue(SPECIFICATION_VENDOR))) {
                                jarInfo.vendor = removeChar(mainAttributes.getValue(SPECIFICATION_VENDOR), '"').trim();
                            }
                            if (jarInfo.vendor == null) {
                                jarInfo.vendor = NULL_STRING;
                            }

                            if (isNotNull(mainAttributes.getValue(SPECIFICATION_VERSION))) {
                                jarInfo.version = removeChar(mainAttributes.getValue(SPECIFICATION_VERSION), '"')
                                        .trim();
                            } else {
                                jarInfo.version = NULL_STRING;
                            }

                            if (isNotNull(mainAttributes.getValue(IMPLEMENTATION_VERSION))) {
                                jarInfo.version2 = removeChar(mainAttributes.getValue(IMPLEMENTATION_VERSION), '"')
                                        .trim();
                            } else {
                                jarInfo.version2 = NULL_STRING;
                            }

                            // Only the implementation version gets the date-style reordering; the
                            // specification version is stored as read.
                            jarInfo.version2 = formatVersionAsDate(jarInfo.version2, ".");

                            /*
                             * We have to check if with the same jar name was already retrieved?
                             */
                            if (isNotNull(jarInfo.jarName)) {
                                // Loaders are visited child first, so when two loaders hold jars
                                // of the same name, the one nearer the object's class wins. An
                                // entry cached by an earlier call wins over both.
                                if (!jarInfoHMap.containsKey(jarInfo.jarName)) {
                                    jarInfoHMap.put(jarInfo.jarName, jarInfo);
                                }
                            }

                            jarFile.close();
                        } catch (Exception e) {
                            // do nothing, skip to the next url
                            if (jarFile != null) {
                                try {
                                    jarFile.close();
                                } catch (IOException ioe) {

                                } // ignore details
                            }
                        } // end try

                    } // end if

                } // end for

            } // end if

            cl = cl.getParent();
        }

        // A shallow copy: callers may change the returned map without touching the cache, but the
        // JarInfo objects are shared.
        return (HashMap<String, JarInfo>) jarInfoHMap.clone();
    }

    /**
     * Get a jarInfo object for the given jarName. Note that jarName can have or can not the extension ".jar"
     * 
     * @param jarName
     * @param object
     * @return JarInfo which carry information about the jar
     */
    public static JarInfo getJarInfo(String jarName, Object object) {
        String jarNameLocal = jarName;

        // A null for either argument returns null instead of throwing.
        if (jarNameLocal == null || object == null) {
            return null;
        }
        jarNameLocal = jarNameLocal.toLowerCase();
        // Normalises the name, so "Foo" becomes foo.jar and "foo.JAR" becomes foo.jar.
        if (!jarNameLocal.endsWith(JAR_EXT)) {
            jarNameLocal = jarNameLocal + JAR_EXT;
        }
        // The returned copy is private to this call, so the lookup needs no further locking.
        HashMap<String, JarInfo> jarInfoHMap = getLoadedJarInfo(object); // for multithreading

        return jarInfoHMap.get(jarNameLocal);
    }

    private static String formatVersionAsDate(String version, String separator) {
        if (version != null && version.length() == 8) {
            try {
                Integer.parseInt(version);

                StringBuffer formatedVersion = new StringBuffer();

                // day
                formatedVersion.append(version.charAt(6));
                formatedVersion.append(version.charAt(7));

                formatedVersion.append(separator);

                // month
                formatedVersion.append(version.charAt(4));
                formatedVersion.append(version.charAt(5));

                formatedVersion.append(separator);

                // year
                formatedVersion.append(version.charAt(0));
                formatedVersion.append(version.charAt(1));
                formatedVersion.append(version.charAt(2));
                formatedVersion.append(version.charAt(3));

                return formatedVersion.toString();
            } catch (Exception e) {
                // A NumberFormatException from parseInt lands here and returns the input
                // unchanged.
                return version;
            }
        } else {
            return version;
        }
    }

    private static boolean isNotNull(String text) {
        if (text == null || text.equals(NULL_STRING)) {
            return false;
        }
        return true;
    }

    /**
     * Drops every occurrence of the character, so a value wrapped in double quotes such as "1.0"
     * becomes 1.0.
     */
    private static String removeChar(String wholeString, char charToRemove) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < wholeString.length(); i++) {
            if (wholeString.charAt(i) != charToRemove) {
                sb.append(wholeString.charAt(i));
            }
        }

        return sb.toString();
    }

    public static void main(String[] args) {
        // Any instance will do; it only selects the class-loader chain of this class.
        HashMap<String, JarInfo> jarInfoHMap = ClassLoaderJarInfo.getLoadedJarInfo(new ClassLoaderJarInfo());
        Iterator<JarInfo> it = jarInfoHMap.values().iterator();

        while (it.hasNext()) {
            JarInfo jarInfo = it.next();
            System.out.println(jarInfo);
        }
    }
}
