/*
 * Keeps, for each originating workflow, the most recent end event seen in the last TTL
 * milliseconds, so callers can ask what happened to a workflow recently. A listener registered
 * with EventService timestamps each WorkflowEndEvent and stores it by workflow id. A daemon timer
 * running every TTL discards entries older than the TTL. getLastEvent flattens the stored case
 * into a serializable RecentWorkflowEvent. All access goes through the single instance built at
 * class load with a 30 second TTL.
 */
package com.torrotix.anthill3.services.monitor;

import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.exception.ExceptionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorService {
    private static final long DEFAULT_TTL = 30 * 1000;

    private static MonitorService instance = new MonitorService(DEFAULT_TTL);

    public static MonitorService getInstance() {
        return instance;
    }

    /**
     * Builds a slash-joined path from the root folder down by walking parents and reversing. A
     * project in "Web" under "Projects" yields "Projects/Web", and a null folder yields an empty
     * string.
     */
    private static String getFolderPath(Folder folder) {
        List components = new ArrayList();
        while (folder != null) {
            components.add(folder.getName());
            folder = folder.getParent();
        }
        Collections.reverse(components);
        StringBuilder result = new StringBuilder();
        Iterator i = components.iterator();
        synchronized (result) {
            if (i.hasNext()) {
                result.append(i.next().toString());
            }
            while (i.hasNext()) {
                result.append('/');
                result.append(i.next());
            }
            return result.toString();
        }
    }

    /** Timestamped {@link WorkflowEndEvent}s by workflow id ({@link Long}). */
    private final Map id2event = Collections
            .synchronizedMap(new LinkedHashMap());
    /** Time to live of an event, also the flush interval */
    private long ttl;
    /** Flush timer */
    private Timer timer = new Timer(true);
    /** Event listener */
    private Listener listener = new Listener();

    /**
     * The timer uses the starting TTL as both its first delay and its period. A later setTtl
     * changes the age limit in clean but not how often clean runs.
     */
    private MonitorService(long ttl) {
        this.ttl = ttl;
        TimerTask cleaner = new TimerTask() {
            public void run() {
                clean();
            }
        };
        timer.scheduleAtFixedRate(cleaner, ttl, ttl);
        EventService.getInstance().registerEventListener(listener);
    }

    public void put(TimestampedEvent tsEvent) {
        Long id = tsEvent.event.getCase().getWorkflow().getId();
        synchronized (this.id2event) {
            // Removing before putting moves a repeated workflow to the end of the LinkedHashMap. A
            // plain put would keep its old position and break the ordered early exit in clean.
            this.id2event.remove(id);
            this.id2event.put(id, tsEvent);
        }
    }

    public RecentWorkflowEvent getLastEvent(long workflowId) {
        RecentWorkflowEvent result = null;
        // The long workflowId is autoboxed to Long, which matches the Long keys stored by put.
        // Null is returned when no event is held or the entry has already expired.
        TimestampedEvent tsEvent = (TimestampedEvent)this.id2event
                .get(workflowId);
        if (tsEvent != null) {
            WorkflowCase _case = tsEvent.event.getCase();
            Workflow workflow = _case.getWorkflow();
            com.torrotix.anthill3.domain.buildlife.BuildLife buildLife = _case.getBuildLife();
            Project project = workflow.getProject();
            long id = workflow.getId();
            String name = workflow.getName();
            long buildId = buildLife.getId();
            String buildStamp = buildLife.getLatestStampValue();
            long projectId = project.getId();
            String projectName = project.getName();
            String projectPath = getFolderPath(project.getFolder());
            WorkflowStatusEnum status = _case.getStatus();
            String statusName = status.getName();
            String statusColor = status.getColor();
            result = new RecentWorkflowEvent(tsEvent.timestamp, id, name,
                    buildId, buildStamp, projectId, projectName, projectPath,
                    statusName, statusColor);
        }
        return result;
    }

    public synchronized long getTtl() {
        return ttl;
    }

    public synchronized void setTtl(long ttl) {
        this.ttl = ttl;
    }

    private void clean() {
        long ttl = getTtl();
        // With a current time of 100000 and a TTL of 30000, entries stamped before 70000 are
        // removed.
        long endTime = System.currentTimeMillis() - ttl;
        synchronized (this.id2event) {
            for (Iterator i = id2event.values().iterator(); i.hasNext();) {
                TimestampedEvent event = (TimestampedEvent)i.next();
                if (event.timestamp < endTime) {
                    i.remove();
                } else {
                    // Because entries are kept in arrival order, the first entry that is new
                    // enough means all later ones are too, so the scan stops there.
                    break;
                }
            }
        }
    }

    /**
     * Holds the local time at which the listener handled the event, not a time carried by the
     * event itself.
     */
    private static class TimestampedEvent {
        long timestamp;
        WorkflowEndEvent event;
    }

    private class Listener
    implements
            EventListener {
        public Criteria[] getCriteria() {
            // No criteria are given, so the listener is filtered only by the event class below.
            return null;
        }

        public Class getEventClass() {
            return WorkflowEndEvent.class;
        }

        public void handleEvent(EventObject event) {
            if (event instanceof WorkflowEndEvent) {
                UnitOfWork uow = null;
                try {
                    // A system-user UnitOfWork is opened for each event, presumably so the case
                    // and workflow can be navigated. It is closed in finally even when a
                    // PersistenceException is sent to ExceptionService.
                    uow = UnitOfWork.create(UserFactory.getSystemUser());
                    WorkflowEndEvent weEvent = (WorkflowEndEvent)event;
                    WorkflowCase _case = weEvent.getCase();
                    Workflow workflow = _case.getWorkflow();
                    // Only originating workflows are recorded; end events of other workflows are
                    // dropped.
                    if (workflow.isOriginating()) {
                        TimestampedEvent tsEvent = new TimestampedEvent();
                        tsEvent.timestamp = System.currentTimeMillis();
                        tsEvent.event = weEvent;
                        put(tsEvent);
                    }
                } catch (PersistenceException e) {
                    ExceptionService.getInstance().handleSystemException(e);
                } finally {
                    if (uow != null) {
                        uow.close();
                    }
                }
            }
        }
    }
}
