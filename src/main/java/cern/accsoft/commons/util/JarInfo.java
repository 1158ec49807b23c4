/*
 * A mutable holder with public fields and no checks, so any field may be null; it has no equals,
 * so two instances are equal only when they are the same object.
 */
package cern.accsoft.commons.util;

/**
 * Information about one jar loaded by a class loader, as filled by {@link ClassLoaderJarInfo}.
 */
public class JarInfo {

    /** The class name of the class loader which loaded the jar. */
    public String classLoaderName;

    /** The URL of the jar. */
    public String jarPath;

    /** The name of the jar (the last segment of its URL), in lower case. */
    public String jarName;

    /** The vendor of the jar, from its manifest. */
    public String vendor;

    /** The specification version of the jar, from its manifest. */
    public String version;

    /** The implementation version of the jar, from its manifest. */
    public String version2;

    @Override
    public String toString() {
        // A null field prints as the text null rather than failing.
        return "JarInfo[jarName=" + jarName + ", jarPath=" + jarPath + ", classLoaderName=" + classLoaderName
                + ", vendor=" + vendor + ", version=" + version + ", version2=" + version2 + "]";
    }
}
