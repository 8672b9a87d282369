package com.torrotix.anthill3.domain.schedule.interval;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the name, description, active flag, interval and start time of an interval schedule.
 * The handles of the objects it runs are not part of the XML: the DAO keeps them in rows of their
 * own and the schedule loads them when first used.
 */
public class IntervalScheduleXMLMarshaller
extends AbstractXMLMarshaller<IntervalSchedule> {

    private static final long serialVersionUID = 1L;

    private static final String INTERVAL_SCHEDULE = "interval-schedule";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String ACTIVE = "active";
    private static final String BUILD_INTERVAL = "build-interval";
    private static final String START_TIME = "start-time";

    public Element marshal(IntervalSchedule schedule, Document doc)
    throws MarshallingException {
        Element result = null;
        if (schedule != null) {
            result = doc.createElement(INTERVAL_SCHEDULE);
            appendChildTextElement(result, NAME, schedule.getName());
            appendChildTextElement(result, DESCRIPTION, schedule.getDescription());
            appendChildBooleanElement(result, ACTIVE, schedule.isActive());
            appendChildIntegerElement(result, BUILD_INTERVAL, schedule.getBuildInterval());
            appendChildTextElement(result, START_TIME, schedule.getStartTime());
        }
        return result;
    }

    public IntervalSchedule unmarshal(Element element)
    throws MarshallingException {
        IntervalSchedule result = null;
        if (element != null) {
            try {
                // fields are injected rather than set, so loading neither validates nor marks the
                // schedule dirty; a missing interval keeps the constructor's default
                ClassMetaData cmd = ClassMetaData.get(IntervalSchedule.class);
                result = new IntervalSchedule(false);
                injectChildElementText(element, NAME, result, cmd.getFieldMetaData("name"));
                injectChildElementText(element, DESCRIPTION, result, cmd.getFieldMetaData("description"));
                injectChildElementBoolean(element, ACTIVE, result, cmd.getFieldMetaData("isActive"));
                injectChildElementInteger(element, BUILD_INTERVAL, result, cmd.getFieldMetaData("buildInterval"));
                injectChildElementText(element, START_TIME, result, cmd.getFieldMetaData("startTime"));
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }
        return result;
    }
}
