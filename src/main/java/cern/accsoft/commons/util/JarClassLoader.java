/*
 * Loads classes from a single jar URL and starts an application from it. getMainClassName reads
 * the Main-Class attribute from the manifest of the jar at the loader's only URL. invokeClass
 * loads any named class through this loader and calls its static main(String[]). The two methods
 * share no state and need no order, so a caller may pass the name from the first to the second, or
 * any other class name.
 */
package cern.accsoft.commons.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;

/**
 * A class loader for one jar file given by its URL, which can invoke the <code>main()</code> method of a class of
 * that jar.
 */
public class JarClassLoader extends URLClassLoader {

    /**
     * @param url
     *            the URL of the jar file
     */
    public JarClassLoader(URL url) {
        super(new URL[] { url });
    }

    /**
     * @return the Main-Class given by the manifest of the jar file, or null if there is none
     * @throws IOException
     *             if the jar file cannot be read
     */
    public String getMainClassName() throws IOException {
        URL jarUrl = new URL("jar:" + getURLs()[0].toExternalForm() + "!/");
        JarURLConnection connection = (JarURLConnection) jarUrl.openConnection();
        Attributes attributes = connection.getMainAttributes();
        // getMainAttributes gives null when the jar has no manifest; a manifest without Main-Class
        // also gives null, through getValue.
        return (attributes != null) ? attributes.getValue(Attributes.Name.MAIN_CLASS) : null;
    }

    /**
     * Loads the given class through this class loader and invokes its static <code>main()</code> method.
     * 
     * @param className
     *            the name of the class
     * @param args
     *            the arguments given to <code>main()</code>
     */
    public void invokeClass(String className, String[] args) throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException {
        Class<?> c = loadClass(className);
        // getMethod finds only a public main; an exception thrown by main itself reaches the
        // caller wrapped in InvocationTargetException.
        Method main = c.getMethod("main", new Class[] { String[].class });
        try {
            // The null receiver works only because main is static; args is wrapped in an Object[]
            // so the array arrives as main's one String[] parameter instead of being spread as
            // separate arguments.
            main.invoke(null, new Object[] { args });
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot access 'main()' method of class: " + className, ex);
        }
    }
}
