/*
 * SpringSupport caches a shared instance of this factory for classes that have no config file,
 * because its ConcurrentHashMap cannot hold null values. getBeanFactoryFor turns that instance
 * back into null before returning it.
 */
package com.torrotix.anthill3.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Automatic Bean factory stub to
 * allow non-null entries in the cache.
 * Every lookup method throws UnsupportedOperationException.
 */
class NullBeanFactory implements BeanFactory {
    /**
     * This text appears in the debug log line that records the factory each class is mapped to.
     */
    public String toString() {
        return "<NO FACTORY>";
    }


    public boolean containsBean(String name) {
        // Each lookup throws, because getBeanFactoryFor hands its callers null in place of this
        // object, so they do not reach these methods through it.
        throw new UnsupportedOperationException();
    }


    public String[] getAliases(String name) {
        throw new UnsupportedOperationException();
    }


    public Object getBean(String name) throws BeansException {
        throw new UnsupportedOperationException();
    }


    public Object getBean(String name, Class requiredType) throws BeansException {
        throw new UnsupportedOperationException();
    }


    public Object getBean(String name, Object args[]) throws BeansException {
        throw new UnsupportedOperationException();
    }


    public Class getType(String name) throws NoSuchBeanDefinitionException {
        throw new UnsupportedOperationException();
    }


    public boolean isPrototype(String name) throws NoSuchBeanDefinitionException {
        throw new UnsupportedOperationException();
    }


    public boolean isSingleton(String name) throws NoSuchBeanDefinitionException {
        throw new UnsupportedOperationException();
    }


    public boolean isTypeMatch(String name, Class typeToMatch) throws NoSuchBeanDefinitionException {
        throw new UnsupportedOperationException();
    }
}
