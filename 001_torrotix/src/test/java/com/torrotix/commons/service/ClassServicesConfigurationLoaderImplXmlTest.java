/*
 * Writes a class-services XML file under the loader's RESOURCE_NAME into a temporary folder and
 * exposes it through a URLClassLoader set as the thread's context loader. It then asks
 * ClassServicesConfigurationLoaderImplXml for the configuration of a subject class. The nested
 * types are the subjects, service types and implementations that the XML names by their binary
 * names. The tests check that the entry for the nearest class in the hierarchy overrides a
 * superclass entry, that other services are inherited, and that a class-based producer builds a
 * new instance on each request. They also check that a producer receives its element, and that a
 * class with no configured ancestor gets no producer.
 */
package com.torrotix.commons.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.torrotix.commons.xml.DOMUtils;

public class ClassServicesConfigurationLoaderImplXmlTest {

    public static class Subject {
    }

    public static class SpecialSubject extends Subject {
    }

    public interface Greeter {
        String greet();
    }

    public static class PlainGreeter implements Greeter {
        public String greet() {
            return "hello";
        }
    }

    public static class SpecialGreeter implements Greeter {
        public String greet() {
            return "hi there";
        }
    }

    public interface Counter {
    }

    /** A producer configured from its service element. */
    public static class CounterProducer extends ClassServiceProducer {
        /**
         * Text of the <start> child, returned as the service itself, so the "5" from the XML comes
         * back as a String.
         */
        private String start;

        @Override
        public void setConfiguration(Element config) {
            // Receives the service element, so <start> is looked up as a direct child of it.
            start = DOMUtils.getFirstChildText(config, "start");
        }

        @Override
        public Object getService() {
            return start;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Nested classes have binary names of the form Outer$Inner, so the class names in the XML are
     * built with this prefix.
     */
    private static final String PREFIX = ClassServicesConfigurationLoaderImplXmlTest.class.getName() + "$";

    private ClassServicesConfiguration load(Class<?> subject) throws Exception {
        String xml = "<class-services>"
            + "<class name='" + PREFIX + "Subject'>"
            + "  <service type='" + PREFIX + "Greeter' class='" + PREFIX + "PlainGreeter'/>"
            + "  <service type='" + PREFIX + "Counter' producer='" + PREFIX + "CounterProducer'><start>5</start></service>"
            + "</class>"
            + "<class name='" + PREFIX + "SpecialSubject'>"
            + "  <service type='" + PREFIX + "Greeter' class='" + PREFIX + "SpecialGreeter'/>"
            + "</class>"
            + "</class-services>";
        // The file sits at the folder root, so the URLClassLoader below finds it as a resource
        // named RESOURCE_NAME.
        File file = new File(temp.getRoot(), ClassServicesConfigurationLoaderImplXml.RESOURCE_NAME);
        FileOutputStream out = new FileOutputStream(file);
        out.write(xml.getBytes("UTF-8"));
        out.close();

        // The parent is the test's own loader, so the classes named in the XML resolve to the same
        // Class objects the test compares against.
        ClassLoader loader = new URLClassLoader(new URL[] {temp.getRoot().toURI().toURL()}, getClass().getClassLoader());
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The configuration file is reachable only through this loader, so the loader is installed
        // for the lookup. The finally block restores the previous loader, so later tests are
        // unaffected.
        thread.setContextClassLoader(loader);
        try {
            return new ClassServicesConfigurationLoaderImplXml().findConfiguration(subject);
        }
        finally {
            thread.setContextClassLoader(old);
        }
    }

    @Test
    public void nearestClassWinsAndOtherServicesAreInherited() throws Exception {
        ClassServicesConfiguration special = load(SpecialSubject.class);

        Object first = special.getProducer(Greeter.class).getService();
        Object second = special.getProducer(Greeter.class).getService();
        assertTrue(first instanceof SpecialGreeter);
        // Two calls return distinct objects, so a producer configured by class builds a new
        // instance per request.
        assertNotSame("a new service per request", first, second);
        // Counter is configured only on Subject, so SpecialSubject inherits it together with its
        // <start> value.
        assertEquals("5", special.getProducer(Counter.class).getService());

        ClassServicesConfiguration plain = load(Subject.class);
        assertTrue(plain.getProducer(Greeter.class).getService() instanceof PlainGreeter);
    }

    @Test
    public void unconfiguredServiceHasNoProducer() throws Exception {
        // Nothing in String's hierarchy is configured, so there is no producer.
        assertNull(load(String.class).getProducer(Greeter.class));
        // Object is a superclass of Subject, not a subclass, so it inherits nothing, and
        // ClassServiceLoader returns null for Counter.
        assertNull(new ClassServiceLoader(load(Object.class)).loadService(Counter.class));
    }
}
