/*
 * Holds a pair of handles that link a schedule to a schedulable object, and converts such pairs to
 * and from a small XML text form. marshallObjects builds the text by hand from the tag constants,
 * writing one SCHEDULABLE element per pair with no enclosing root. restoreObjects reads DOM
 * elements of that shape back and skips any that fail. Only the schedule's id is written, because
 * reading always rebuilds that handle with the Schedule class. The schedulable's class name, by
 * contrast, is written next to its id.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchedulableXML {
    
    private static Logger log = Logger.getLogger(SchedulableXML.class);
	
	public static final String SCHEDULABLE = "SCHEDULABLE";
	public static final String SCHEDULE = "SCHEDULE-ID";
	public static final String SCHEDULABLE_CLASS = "SCHEDULABLE-CLASS";
	public static final String SCHEDULABLE_ID = "SCHEDULABLE-ID";
	/**
	 * Closing tags end with the platform's line separator, so the text differs between systems
	 * that use different separators.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");

	private Handle scheduleHandle;
	private Handle schedulableHandle;

    public static SchedulableXML[] restoreObjects(NodeList elementList) {
        
        List schedulableXMLList = new ArrayList();
        
        // Each element is restored on its own, and a failure is logged and that element dropped.
        // The result can therefore be shorter than the input: three elements with one non-numeric
        // id give two objects.
        for (int i = 0; i < elementList.getLength(); i++) {
            try {
                SchedulableXML schedulableXML = restoreObject((Element) elementList.item(i));
                schedulableXMLList.add(schedulableXML);
            } 
            catch (Exception e) {
                log.warn("Error restoring Schedulables from XML", e);
            }
        }
        
        return (SchedulableXML[]) schedulableXMLList.toArray(new SchedulableXML[schedulableXMLList.size()]);
    }

    public static SchedulableXML restoreObject(Element rootElement) 
        throws ClassNotFoundException {
	    
        SchedulableXML schedulableXML = new SchedulableXML();
	    
	    Element scheduleElement = DOMUtils.getFirstChild(rootElement, SCHEDULE);
	    String scheduleId = DOMUtils.getChildText(scheduleElement);
	    // The id text must parse as a long. "12" works, while text such as "x" throws
	    // NumberFormatException, which makes restoreObjects drop the element.
	    Handle scheduleHandle = new Handle(Schedule.class, Long.valueOf(scheduleId));
	    
	    Element schedulableClassElement = DOMUtils.getFirstChild(rootElement, SCHEDULABLE_CLASS);
	    Element schedulableIdElement = DOMUtils.getFirstChild(rootElement, SCHEDULABLE_ID);
	    String schedulableClass = DOMUtils.getChildText(schedulableClassElement);
	    String schedulableId = DOMUtils.getChildText(schedulableIdElement);
	    // This handle is built from the stored class name string, unlike the schedule handle,
	    // whose class is fixed.
	    Handle schedulableHandle = new Handle(schedulableClass, Long.valueOf(schedulableId));
	    
		schedulableXML.setSchedulableHandle(schedulableHandle);
		schedulableXML.setScheduleHandle(scheduleHandle);
		return schedulableXML;
	}
    
    public static String marshallObjects(Collection schedulableXMLs) {
        
        StringBuilder xmlBuf = new StringBuilder();
        Iterator itr = schedulableXMLs.iterator();
        while (itr.hasNext()) {
            SchedulableXML schedulableXML = (SchedulableXML) itr.next();
            // Each item is cast, so a collection holding anything other than SchedulableXML throws
            // ClassCastException partway through.
            marshallObject(schedulableXML, xmlBuf);
        }
        
        return xmlBuf.toString();
    }
    
    /**
     * Produces the same text as the Collection overload for the same items in the same order.
     */
    public static String marshallObjects(SchedulableXML[] schedulableXMLArray) {
        
        StringBuilder xmlBuf = new StringBuilder();
        
        for (int i = 0; i < schedulableXMLArray.length; i++) {
            SchedulableXML schedulableXML = schedulableXMLArray[i];
            marshallObject(schedulableXML, xmlBuf);
        }
        
        return xmlBuf.toString();
    }
    
    private static void marshallObject(SchedulableXML schedulableXML, StringBuilder xmlBuf) {
        // Example: schedule id 7 and a schedulable of a class named Foo with id 3 give a
        // SCHEDULABLE element containing SCHEDULE-ID 7, SCHEDULABLE-CLASS Foo and SCHEDULABLE-ID
        // 3. Every closing tag, including the outer one, is followed by a line break.
        xmlBuf.append(openingTag(SCHEDULABLE));

        xmlBuf.append(openingTag(SCHEDULE));
        // Both handles must be set. The tag names written here are the ones restoreObject reads,
        // so renaming a constant changes both sides.
        xmlBuf.append(schedulableXML.getScheduleHandle().getId());
        xmlBuf.append(closingTag(SCHEDULE));
        
        xmlBuf.append(openingTag(SCHEDULABLE_CLASS));
        xmlBuf.append(schedulableXML.getSchedulableHandle().getTargetClass().getName());
        xmlBuf.append(closingTag(SCHEDULABLE_CLASS));
        
        xmlBuf.append(openingTag(SCHEDULABLE_ID));
        xmlBuf.append(schedulableXML.getSchedulableHandle().getId());
        xmlBuf.append(closingTag(SCHEDULABLE_ID));
        
        xmlBuf.append(closingTag(SCHEDULABLE));
    }

	private static String openingTag(String name) {
		StringBuilder buf = new StringBuilder();
		buf.append("<");
		buf.append(name);
		buf.append(">");
		return buf.toString();
	}

	private static String closingTag(String name) {
		StringBuilder buf = new StringBuilder();
		buf.append("</");
		buf.append(name);
		buf.append(">");
		buf.append(NEWLINE);
		return buf.toString();
	}
	
	public Handle getScheduleHandle() {
		return scheduleHandle;
	}

	public void setScheduleHandle(Handle scheduleHandle) {
		this.scheduleHandle = scheduleHandle;
	}

	public Handle getSchedulableHandle() {
		return schedulableHandle;
	}

	public void setSchedulableHandle(Handle schedulableHandle) {
		this.schedulableHandle = schedulableHandle;
	}
}
