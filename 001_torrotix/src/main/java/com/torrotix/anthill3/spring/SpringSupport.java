package com.torrotix.anthill3.spring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.OrderComparator;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Singleton serving one base factory from "base.xml" on the classpath and per-class factories
 * whose parent is that base factory.
 */
public class SpringSupport {

    private static final Logger log =
        Logger.getLogger(SpringSupport.class);

    private static final String DEFAULT_BASE_CONFIG_LOCATION = "base.xml";

    private static final SpringSupport instance = new SpringSupport();

    private static final BeanFactory NULL = new NullBeanFactory();

    /**
     * Concurrency level 1 fits because entries are only written while holding the map's own lock.
     */
    private final Map<Class<?>, BeanFactory> class2factory =
        new ConcurrentHashMap<Class<?>, BeanFactory>(16, 0.75f, 1);

    private BeanFactory baseFactory;

    public static SpringSupport getInstance() {
        return instance;
    }

    private SpringSupport() {
        // do nothing
    }

    /**
     * Fetch a bean from the base bean factory.
     */
    public Object getBean(String name) {
        BeanFactory factory = getBaseBeanFactory();
        Object result = factory.getBean(name);
        return result;
    }

    /**
     * Loaded lazily, at most once. If loading throws, the field stays null and the next call tries
     * again.
     */
    public synchronized BeanFactory getBaseBeanFactory() {
        if (baseFactory == null) {
            baseFactory = loadBaseBeanFactory();
        }
        return baseFactory;
    }

    public Object getBeanFor(Object target, String name) {
        return getBeanFor(target.getClass(), name);
    }

    /**
     * Implement name lookup rules for bean factory configs
     */
    //TODO isn't there a generic utility we can exploit for this?
    //i.e. something in Spring given a Class returns the co-located
    //file name
    public Object getBeanFor(Class<?> targetClass, String name) {
        Object bean = null;
        BeanFactory factory = null;

        Class<?> classForFactory = targetClass;
        // Walks up the superclass chain, and the first factory holding the bean wins. Object
        // itself is never consulted. If no class in the chain has its own file, the base factory
        // is never asked and the lookup fails.
        while (bean == null && classForFactory != Object.class) {
            factory = getBeanFactoryFor(classForFactory);
            if (factory != null) {
                try {
                    bean = factory.getBean(name);
                }
                catch (NoSuchBeanDefinitionException e) {
                    // A bean not being found in one factory is not an error;
                    // the lookup continues with the superclass' factory.
				}
			}
			classForFactory = classForFactory.getSuperclass();
		}
		if (bean == null) {
			throw new RuntimeException("Failed to get bean from factory '" + name
				+ "' for " + targetClass);
		}
		return bean;
	}


    /**
     * Gets the bean factory configured for the given class, or null if there is none.
     * Results are cached.
     *
     * @param targetClass the class to look up the factory for
     * @return the bean factory, or null
     */
    public BeanFactory getBeanFactoryFor(Class<?> targetClass) {
        BeanFactory result = class2factory.get(targetClass);
        if (result == null) {
            synchronized(class2factory) {
                // Checked again under the lock so each class's config file is loaded only once,
                // even with concurrent callers.
                result = class2factory.get(targetClass);
                if (result == null) {
                    result = loadBeanFactoryFor(targetClass);
    
                    if (result == null) {
                        result = NULL;
                    }
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Mapping bean factory for " + targetClass + " to " + result);
                    }
                    class2factory.put(targetClass, result);
                }
            }
        }
        
        // The sentinel is cached so a class without a file is probed only once, but callers always
        // see null.
        if (result == NULL) {
            result  = null;
        }
        
        return result;
    }


    /**
     * Load the default bean factory to be used to look-up beans.
     */
    private BeanFactory loadBaseBeanFactory() {
        Resource resource = new ClassPathResource(DEFAULT_BASE_CONFIG_LOCATION);
        ConfigurableListableBeanFactory result = new XmlBeanFactory(resource);

        // Post-processors are applied by hand here because a bare XmlBeanFactory does not run
        // them. Eager initialisation is disabled while they are collected.
        Map factoryProcessorMap =
            result.getBeansOfType(BeanFactoryPostProcessor.class,
                true,
                false);

        List<BeanFactoryPostProcessor> factoryProcessors =
            new ArrayList<BeanFactoryPostProcessor>(factoryProcessorMap.values());

        // Processors implementing Ordered run by their order value, and the rest run after them.
        Collections.sort(factoryProcessors, new OrderComparator());

        for (BeanFactoryPostProcessor factoryProcessor : factoryProcessors) {
            factoryProcessor.postProcessBeanFactory(result);
        }

        return result;
    }

    /**
     * Load the bean factory to be used for the specified class.
     */
    private BeanFactory loadBeanFactoryFor(Class<?> targetClass) {
        BeanFactory result = null;

        // For class a.b.Foo this is "a.b.Foo.spring.xml" at the classpath root. Nested classes
        // keep the '$' in the name.
        String path = targetClass.getName() + ".spring.xml";
        Resource resource = new ClassPathResource(path);
        if (resource.exists()) {
            // Runs under the class2factory lock and then takes this object's lock through
            // getBaseBeanFactory. Never take these two locks in the opposite order.
            result = new XmlBeanFactory(resource, getBaseBeanFactory());
        }

        return result;
    }
}
