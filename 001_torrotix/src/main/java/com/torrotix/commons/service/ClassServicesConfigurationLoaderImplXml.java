package com.torrotix.commons.service;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import com.torrotix.commons.xml.DOMUtils;

/**
 * Reads the class services from every resource named {@value #RESOURCE_NAME} on the classpath
 * (of the thread's context class loader, else this class's loader), merged in classpath order:
 *
 * <pre>
 * &lt;class-services&gt;
 *   &lt;class name="com.example.SomeSubject"&gt;
 *     &lt;!-- a new instance of the class per request --&gt;
 *     &lt;service type="com.example.SomeService" class="com.example.SomeServiceImpl"/&gt;
 *     &lt;!-- a producer configured with the content of the service element --&gt;
 *     &lt;service type="com.example.OtherService" producer="com.example.OtherServiceProducer"&gt;
 *       ...producer specific elements...
 *     &lt;/service&gt;
 *   &lt;/class&gt;
 * &lt;/class-services&gt;
 * </pre>
 *
 * A later entry for the same class and service type replaces an earlier one. A producer gets its
 * service element through setConfiguration once, when the files are read.
 */
public class ClassServicesConfigurationLoaderImplXml extends ClassServicesConfigurationLoader {

    private static final Logger log = Logger.getLogger(ClassServicesConfigurationLoaderImplXml.class);

    public static final String RESOURCE_NAME = "class-services.xml";

    /**
     * The system property naming one more resource, read after the {@value #RESOURCE_NAME} files,
     * whose entries replace theirs.
     */
    public static final String MORE_RESOURCE_PROPERTY = ClassServicesConfigurationLoaderImplXml.class.getName() + ".more";

    /** class name to service type name to producer */
    private Map<String, Map<String, ClassServiceProducer>> class2services;

    public ClassServicesConfigurationLoaderImplXml() {
    }

    @Override
    public ClassServicesConfiguration findConfiguration(Class<?> klass) {
        Map<String, Map<String, ClassServiceProducer>> all = getClassServices();

        // nearest first: the class, its superclasses, then all interfaces
        List<Class<?>> lineage = new ArrayList<Class<?>>();
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            lineage.add(c);
        }
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c : lineage) {
            collectInterfaces(c, interfaces);
        }
        lineage.addAll(interfaces);

        Map<String, ClassServiceProducer> merged = new LinkedHashMap<String, ClassServiceProducer>();
        for (int i = lineage.size() - 1; i >= 0; i--) {
            Map<String, ClassServiceProducer> services = all.get(lineage.get(i).getName());
            if (services != null) {
                merged.putAll(services);
            }
        }
        return new ClassServicesConfiguration(klass, merged);
    }

    private static void collectInterfaces(Class<?> c, Set<Class<?>> result) {
        for (Class<?> i : c.getInterfaces()) {
            if (result.add(i)) {
                collectInterfaces(i, result);
            }
        }
    }

    private synchronized Map<String, Map<String, ClassServiceProducer>> getClassServices() {
        if (class2services == null) {
            class2services = load();
        }
        return class2services;
    }

    private Map<String, Map<String, ClassServiceProducer>> load() {
        Map<String, Map<String, ClassServiceProducer>> result = new HashMap<String, Map<String, ClassServiceProducer>>();
        ClassLoader loader = getClassLoader();
        for (String name : new String[] { RESOURCE_NAME, System.getProperty(MORE_RESOURCE_PROPERTY) }) {
            if (name == null) {
                continue;
            }
            try {
                Enumeration<URL> urls = loader.getResources(name);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    try {
                        read(DOMUtils.loadDocument(url).getDocumentElement(), loader, result);
                    }
                    catch (Exception e) {
                        throw new IllegalStateException("Unable to read class services from " + url, e);
                    }
                }
            }
            catch (IOException e) {
                throw new IllegalStateException("Unable to find " + name + " resources", e);
            }
        }
        return result;
    }

    /**
     * Adds the entries of one file.
     */
    void read(Element root, ClassLoader loader, Map<String, Map<String, ClassServiceProducer>> result)
    throws Exception {
        for (Element classElement : DOMUtils.getChildElementList(root, "class")) {
            String className = required(classElement, "name");
            Map<String, ClassServiceProducer> services = result.get(className);
            if (services == null) {
                services = new LinkedHashMap<String, ClassServiceProducer>();
                result.put(className, services);
            }
            for (Element serviceElement : DOMUtils.getChildElementList(classElement, "service")) {
                String type = required(serviceElement, "type");
                String implementation = DOMUtils.getAttribute(serviceElement, "class");
                String producerName = DOMUtils.getAttribute(serviceElement, "producer");

                ClassServiceProducer producer;
                if (producerName != null) {
                    producer = (ClassServiceProducer) Class.forName(producerName, true, loader).newInstance();
                }
                else if (implementation != null) {
                    producer = new ClassServiceProducer();
                }
                else {
                    throw new IllegalArgumentException("Service " + type + " of class " + className
                            + " needs a class or producer attribute");
                }
                if (implementation != null) {
                    producer.setImplementationClass(Class.forName(implementation, true, loader));
                }
                producer.setConfiguration(serviceElement);
                services.put(type, producer);
                if (log.isDebugEnabled()) {
                    log.debug("Class " + className + ": service " + type + " from "
                            + (producerName != null ? producerName : implementation));
                }
            }
        }
    }

    private static String required(Element element, String attribute) {
        String value = DOMUtils.getAttribute(element, attribute);
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException("<" + element.getTagName() + "> needs a " + attribute + " attribute");
        }
        return value.trim();
    }

    private static ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassServicesConfigurationLoaderImplXml.class.getClassLoader();
    }
}
