package com.torrotix.anthill3.domain.step;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Describes the concrete step config class that a source object (a builder, publisher,
 * integration or source config type) provides for one kind of step, and creates instances of it.
 */
public class StepConfigMetaData {

    private final Class<? extends StepConfig> stepConfigClass;

    /**
     * @param stepConfigClass the concrete step config class
     */
    public StepConfigMetaData(Class<? extends StepConfig> stepConfigClass) {
        this.stepConfigClass = stepConfigClass;
    }

    /**
     * @return the concrete step config class
     */
    public Class<? extends StepConfig> getStepConfigClass() {
        return stepConfigClass;
    }

    /**
     * Creates a step config through the public no-argument constructor.
     *
     * @return the new step config
     * @throws StepConfigException if the class has no such constructor or it fails
     */
    public StepConfig create() throws StepConfigException {
        try {
            return stepConfigClass.getConstructor().newInstance();
        }
        catch (NoSuchMethodException e) {
            throw new StepConfigException(stepConfigClass.getName() 
                    + " has no public no-argument constructor", e);
        }
        catch (InvocationTargetException e) {
            throw new StepConfigException("Error creating " + stepConfigClass.getName(), e.getCause());
        }
        catch (Exception e) {
            throw new StepConfigException("Error creating " + stepConfigClass.getName(), e);
        }
    }

    /**
     * Creates a step config for the given source through the public one-argument constructor that
     * accepts it; the constructor with the most specific parameter type wins.
     *
     * @param source the builder, publisher or integration the step is configured from
     * @return the new step config
     * @throws StepConfigException if the class has no such constructor or it fails
     */
    public StepConfig create(Object source) throws StepConfigException {
        Constructor<?> constructor = findConstructor(stepConfigClass, source.getClass());
        if (constructor == null) {
            throw new StepConfigException(stepConfigClass.getName() 
                    + " has no public constructor taking a " + source.getClass().getName());
        }
        try {
            return (StepConfig) constructor.newInstance(source);
        }
        catch (InvocationTargetException e) {
            throw new StepConfigException("Error creating " + stepConfigClass.getName(), e.getCause());
        }
        catch (Exception e) {
            throw new StepConfigException("Error creating " + stepConfigClass.getName(), e);
        }
    }

    /**
     * @return the public one-argument constructor of the class whose parameter accepts the source
     * type and is the most specific such type, or null if none accepts it
     */
    static Constructor<?> findConstructor(Class<?> clazz, Class<?> sourceType) {
        Constructor<?> result = null;
        for (Constructor<?> constructor : clazz.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length == 1 && params[0].isAssignableFrom(sourceType)) {
                if (result == null || result.getParameterTypes()[0].isAssignableFrom(params[0])) {
                    result = constructor;
                }
            }
        }
        return result;
    }
}
