package com.torrotix.commons.service;

/**
 * Finds the services configured for classes. The implementation used is the class named by the
 * system property of this class's name, by default ClassServicesConfigurationLoaderImplXml.
 */
public abstract class ClassServicesConfigurationLoader {

    private static ClassServicesConfigurationLoader instance;
    private static String instanceClassName;

    /**
     * The loader of the class named by the system property; a new one when the property changed.
     */
    public static synchronized ClassServicesConfigurationLoader getInstance() {
        String className = System.getProperty(ClassServicesConfigurationLoader.class.getName(),
                ClassServicesConfigurationLoaderImplXml.class.getName());
        if (instance == null || !className.equals(instanceClassName)) {
            try {
                instance = (ClassServicesConfigurationLoader) Class.forName(className).newInstance();
                instanceClassName = className;
            }
            catch (Exception e) {
                throw new IllegalStateException("Unable to create the class services loader " + className, e);
            }
        }
        return instance;
    }

    /**
     * The services configured for the class: those of its nearest configured superclass or
     * interface too, the nearer configuration winning for each service type. Never null.
     */
    public abstract ClassServicesConfiguration findConfiguration(Class<?> klass);
}
