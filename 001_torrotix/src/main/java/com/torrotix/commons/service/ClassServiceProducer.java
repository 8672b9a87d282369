package com.torrotix.commons.service;

import org.w3c.dom.Element;

/**
 * Produces the service configured for a class. This base produces a new instance of the
 * configured service implementation class (which needs a public no-argument constructor) on every
 * call; subclasses produce services configured from the XML content of their entry.
 */
public class ClassServiceProducer {

    private Class<?> implementationClass;

    public ClassServiceProducer() {
    }

    public Class<?> getImplementationClass() {
        return implementationClass;
    }

    public void setImplementationClass(Class<?> implementationClass) {
        this.implementationClass = implementationClass;
    }

    /**
     * Takes the configuration element of the entry (the &lt;service&gt; element); this base needs
     * none.
     */
    public void setConfiguration(Element config)
    throws ClassNotFoundException {
        // no configuration needed
    }

    /**
     * A new instance of the implementation class.
     */
    public Object getService() {
        if (implementationClass == null) {
            throw new IllegalStateException("No implementation class configured");
        }
        try {
            return implementationClass.newInstance();
        }
        catch (InstantiationException e) {
            throw new IllegalStateException("Unable to create " + implementationClass.getName(), e);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to create " + implementationClass.getName(), e);
        }
    }
}
