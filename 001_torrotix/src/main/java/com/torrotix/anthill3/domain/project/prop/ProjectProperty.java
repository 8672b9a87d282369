package com.torrotix.anthill3.domain.project.prop;

import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

/**
 * Adds a passToBuilders flag to the base Property, and the annotations serialize it as a
 * "property" element with a "passToBuilders" child. duplicate, hashCode and equals all include the
 * flag, so copies compare equal and objects that differ only in the flag do not.
 */
@XMLSerializableElement(name = "property")
public class ProjectProperty extends Property {
    private final static long serialVersionUID = 1L;
    
    @XMLBasicElement(name = "passToBuilders")
    private boolean passToBuilders;

    public ProjectProperty() {
        super();
    }

    public ProjectProperty(String name) {
        super(name);
    }

    /**
     * Gets the value of passToBuilders.
     *
     * @return the value of passToBuilders
     */
    public boolean isPassToBuilders() {
        return this.passToBuilders;
    }

    /**
     * Sets the value of passToBuilders.
     *
     * @param argPassToBuilders Value to assign to this.passToBuilders
     */
    public void setPassToBuilders(boolean argPassToBuilders) {
        // The property is marked dirty only on a real change; the assignment below runs either
        // way.
        if (this.passToBuilders != argPassToBuilders) {
            setDirty();
        }
        this.passToBuilders = argPassToBuilders;
    }

    @Override
    public Property duplicate() {
        ProjectProperty dupe = new ProjectProperty(getName());

        // Base attributes are copied first, then the subclass field that the base class does not
        // know about.
        super.copyCommonAttributes(dupe);

        dupe.passToBuilders = this.passToBuilders;

        return dupe;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Folds the flag into the base hash; for a base hash of 10, true gives 61 * 10 + 1 = 611
        // and false gives 610.
        hash = 61 * hash + (this.passToBuilders ? 1 : 0);
        
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        
        // Runs after the base comparison and guards the cast below, so a plain Property with equal
        // base fields is still not equal to a ProjectProperty.
        if (!(o instanceof ProjectProperty)) {
            return false;
        }
        
        ProjectProperty that = (ProjectProperty) o;
        
        if (this.passToBuilders != that.passToBuilders) {
            return false;
        }
        return true;
    }
}
