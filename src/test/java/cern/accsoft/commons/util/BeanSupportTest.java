/*
 * Checks that BeanSupport delivers a change to the listeners registered for all properties and for
 * that property, and not to those of another property or to removed ones. The event source must be
 * the bean given to the constructor, or the BeanSupport itself when none was given. The expected
 * lists also put the all-properties listener ahead of the one for the property.
 */
package cern.accsoft.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BeanSupportTest {

    private static final class Bean extends BeanSupport {

        Bean() {
        }

        Bean(Object bean) {
            super(bean);
        }

        void setName(String name) {
            // Only the property name and the new value are passed; the listeners here read only
            // the new value.
            firePropertyChange("name", name);
        }
    }

    @Test
    void firesToListenersOfAllPropertiesAndOfThatPropertyWithTheGivenBeanOrItselfAsSource() {
        Object exposed = new Object();
        Bean plain = new Bean();

        assertEquals(List.of("all", "name", "x", exposed, "name", "x", exposed), fire(new Bean(exposed)));
        assertEquals(List.of("all", "name", "x", plain, "name", "x", plain), fire(plain));
    }

    /** @return what the listeners received when the bean's name is set to "x" */
    private static List<Object> fire(Bean bean) {
        List<Object> received = new ArrayList<>();
        // One listener object is registered both for all properties and for "name", then removed
        // from both, so any "removed" in the list means one of the removals failed.
        PropertyChangeListener removed = e -> received.add("removed");
        bean.addPropertyChangeListener(e -> received.addAll(List.of("all", e.getPropertyName(), e.getNewValue(), e
                .getSource())));
        bean.addPropertyChangeListener("name", e -> received.addAll(List.of("name", e.getNewValue(), e.getSource())));
        bean.addPropertyChangeListener("other", e -> received.add("other"));
        bean.addPropertyChangeListener(removed);
        bean.addPropertyChangeListener("name", removed);
        bean.removePropertyChangeListener(removed);
        bean.removePropertyChangeListener("name", removed);

        bean.setName("x");
        return received;
    }
}
