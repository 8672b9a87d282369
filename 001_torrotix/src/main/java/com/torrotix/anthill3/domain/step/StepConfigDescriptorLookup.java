/*
 * Finds the descriptor for a step config by naming convention. For each class from the config's
 * own class up through its StepConfig ancestors, it tries to load the class named by that fully
 * qualified name plus Descriptor and construct it with the config. The first one that loads and
 * constructs is returned. If none does, or the config is null, a DefaultStepConfigDescriptor is
 * returned instead.
 */
package com.torrotix.anthill3.domain.step;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public class StepConfigDescriptorLookup {

    private final static Logger log = Logger.getLogger(StepConfigDescriptorLookup.class);

    private static StepConfigDescriptorLookup instance = new StepConfigDescriptorLookup();

    private static String DESCRIPTOR_STR = "Descriptor";

    public static StepConfigDescriptorLookup getInstance() {
        return instance;
    }

    private StepConfigDescriptorLookup() {
    }

    public StepConfigDescriptor getDescriptor(StepConfig stepConfig) {
        StepConfigDescriptor result = null;

        if (stepConfig != null) {
            // look for a "<class name>Descriptor" class up the step config hierarchy
            Class<?> currentClass = stepConfig.getClass();
            do {
                String className = currentClass.getName() + DESCRIPTOR_STR;
                try {
                    Class<? extends StepConfigDescriptor> descriptorClass =
                            (Class<? extends StepConfigDescriptor>) Class.forName(className);

                    // At the StepConfig level the name becomes
                    // com.torrotix.anthill3.domain.step.StepConfigDescriptor, which is the
                    // interface itself. Interfaces are therefore skipped rather than instantiated.
                    if (!descriptorClass.isInterface()) {
                        // The constructor must take exactly the class being checked. For example,
                        // a FooStepConfigDescriptor found for FooStepConfig needs a public
                        // constructor with a FooStepConfig parameter.
                        Constructor<?> constructor =
                                descriptorClass.getConstructor(new Class[]{currentClass});
                        result = (StepConfigDescriptor) constructor.newInstance(new Object[]{stepConfig});
                    }
                }
                catch (Exception e) {
                    // A missing class or constructor is a normal outcome of the search, so it is
                    // logged only at debug level and the walk moves on to the superclass.
                    log.debug("Unable to find a Descriptor for " + stepConfig.getClass().getName(), e);
                }

                // The walk stops at the first class outside the StepConfig hierarchy, or as soon
                // as a descriptor has been built.
                currentClass = currentClass.getSuperclass();
            } while (currentClass != null
                    && StepConfig.class.isAssignableFrom(currentClass)
                    && result == null);
        }

        if (result == null) {
            // This line is also reached for a null stepConfig, which yields a default descriptor
            // wrapping null.
            result = new DefaultStepConfigDescriptor<StepConfig>(stepConfig);
        }

        return result;
    }
}
