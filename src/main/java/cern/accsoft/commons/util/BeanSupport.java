/*
 * Gives subclasses property-change listener support through a PropertyChangeSupport that is
 * created only when the first listener is added. Until then, removing listeners and firing changes
 * silently do nothing, so events fired before any registration are lost. Events carry as their
 * source either the bean passed to the constructor or this object, chosen once when the support
 * object is created.
 */
package cern.accsoft.commons.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * <p>
 * Base class for creating beans. A Bean is an object that:
 * </p>
 * <ul>
 * <li>Can be linked with another bean which is then used as the source of the fired {@link java.beans.PropertyChangeEvent}s.</li>
 * <li>Can add listeners to its events</li>
 * <li>Can fire its events</li>
 * </ul>
 */
public abstract class BeanSupport {

    /**
     * Null until the first addPropertyChangeListener call; every other method checks for null
     * instead of creating it.
     */
    private PropertyChangeSupport propertyChangeSupport;
    /**
     * May be null; read only in checkPropertyChangeSupport.
     */
    private Object bean;

    /**
     * The events are fired with this object as their source.
     */
    protected BeanSupport() {
        this(null);
    }

    /**
     * The events are fired with the given <code>bean</code> as their source, or with this object if it is null.
     * 
     * @param bean
     *            the exposed bean from a subclass
     */
    public BeanSupport(Object bean) {
        this.bean = bean;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Creates the support object if needed before registering.
        checkPropertyChangeSupport();
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // Same, for a listener of one named property only.
        checkPropertyChangeSupport();
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // No listener was ever registered, so there is nothing to remove.
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /** This method allows the subclasses to fire property changes. */
    protected void firePropertyChange(String propertyName, Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        // The old value is always null, and PropertyChangeSupport suppresses an event only when
        // both values are non-null and equal. Every call therefore notifies listeners, even when
        // the value has not changed.
        propertyChangeSupport.firePropertyChange(propertyName, null, newValue);
    }

    /** This method allows the subclasses to fire property changes. */
    protected void firePropertyChange(String propertyName, int newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        // Primitives are boxed because PropertyChangeSupport takes objects. For example, 5 is sent
        // as Integer 5 with old value null.
        propertyChangeSupport.firePropertyChange(propertyName, null, new Integer(newValue));
    }

    /** This method allows the subclasses to fire property changes. */
    protected void firePropertyChange(String propertyName, long newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(propertyName, null, new Long(newValue));
    }

    /** This method allows the subclasses to fire property changes. */
    protected void firePropertyChange(String propertyName, double newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(propertyName, null, new Double(newValue));
    }

    /** This method allows the subclasses to fire property changes. */
    protected void firePropertyChange(String propertyName, float newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(propertyName, null, new Float(newValue));
    }

    /** This method allows the subclasses to fire property changes. */
    protected void firePropertyChange(String propertyName, boolean newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(propertyName, null, Boolean.valueOf(newValue));
    }

    /**
     * Creates the internal property change support if it hasn't already been created. To save memory and time is is
     * only created when needed.
     */
    private synchronized void checkPropertyChangeSupport() {
        if (propertyChangeSupport == null) {
            // Falls back to this object when no bean was given to the constructor.
            propertyChangeSupport = new PropertyChangeSupport((bean != null) ? bean : this);
        }
    }

}
