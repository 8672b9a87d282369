package com.torrotix.anthill3.domain.persistent;

import com.torrotix.commons.util.xml.ItemMarshallingStrategy;

import java.io.Serializable;

/**
 * Holds the id of a persistent object. The object and every Handle made from it share one wrapper,
 * so the handles see the id as soon as it is assigned at commit. An id, once assigned, cannot be
 * changed; a copy that needs a new identity gets a new wrapper.
 */
public class IdentityWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * A wrapper with no id yet.
     */
    public IdentityWrapper() {
        this(null);
    }

    public IdentityWrapper(Long id) {
        this.id = id;
    }

    /**
     * @return the id, or null if none has been assigned
     */
    public Long getId() {
        return id;
    }

    /**
     * Assigns the id. Setting the id already held again is allowed.
     * @throws IllegalStateException if a different id is already assigned
     */
    public void setId(Long id) {
        if (this.id != null && !this.id.equals(id)) {
            throw new IllegalStateException("Id is already set to " + this.id + "; cannot change it to " + id);
        }
        this.id = id;
    }

    /**
     * Wrappers with ids are equal when their ids are; a wrapper without an id equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IdentityWrapper)) {
            return false;
        }
        IdentityWrapper that = (IdentityWrapper) o;
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    /**
     * Writes a wrapper in XML as its bare id (empty for no id) and reads it back.
     */
    public static class IdentityWrapperItemMarshallingStrategy
    implements ItemMarshallingStrategy<IdentityWrapper> {
        public String convertToString(IdentityWrapper value) {
            return value.getId() == null ? "" : value.getId().toString();
        }

        public IdentityWrapper convertToObject(Class<IdentityWrapper> convertTo, String value)
        throws MarshallingException {
            String text = value == null ? "" : value.trim();
            if (text.length() == 0) {
                return new IdentityWrapper();
            }
            try {
                return new IdentityWrapper(Long.valueOf(text));
            }
            catch (NumberFormatException e) {
                throw new MarshallingException("Invalid id: " + text, e);
            }
        }
    }
}
