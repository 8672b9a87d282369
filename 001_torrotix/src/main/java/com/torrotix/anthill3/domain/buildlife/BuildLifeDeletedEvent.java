/*
 * An event whose source is the information about a deleted build life. It gives notification code
 * the originating workflow's notification scheme and the build profile. It also gives event
 * triggers a flat map of string properties. That map is built on first request from the
 * deleted-build-life info, with ids turned into strings and stamps and statuses each joined by
 * commas, and is then cached as an unmodifiable map.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.notification.NotificationBuildProfileEvent;
import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.services.event.WithEventTriggerProperties;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuildLifeDeletedEvent
        extends EventObject
        implements NotificationBuildProfileEvent, WithEventTriggerProperties {

    private static final long serialVersionUID = 1L;

    /**
     * This is the cached property map. It is transient, so a deserialized event rebuilds it on its
     * next getProperties call.
     */
    private transient Map<String, String> properties;

    /**
     * @param deletedBuildLife info about the deleted build life
     */
    public BuildLifeDeletedEvent(DeletedBuildLifeInfo deletedBuildLife) {
        super(deletedBuildLife);
    }

    /**
     * @see java.util.EventObject#getSource()
     */
    @Override
    public DeletedBuildLifeInfo getSource() {
        return (DeletedBuildLifeInfo) super.getSource();
    }

    /**
     *
     * @return the build life
     */
    public DeletedBuildLifeInfo getDeletedBuildLifeInfo() {
        return getSource();
    }

    /**
     * @see com.torrotix.anthill3.domain.notification.NotificationBuildProfileEvent#getNotificationScheme()
     */
    @Override
    public NotificationScheme getNotificationScheme() {
        return getDeletedBuildLifeInfo().getOriginatingWorkflow().getNotificationScheme();
    }

    /**
     * @see com.torrotix.anthill3.domain.notification.NotificationBuildProfileEvent#getBuildProfile()
     */
    @Override
    public BuildProfile getBuildProfile() {
        return getDeletedBuildLifeInfo().getBuildProfile();
    }

    @Override
    public synchronized Map<String, String> getProperties() {
        if (properties == null) {

            Map<String, String> props = new HashMap<String, String>();

            DeletedBuildLifeInfo info = getDeletedBuildLifeInfo();
            // The info must supply a build life id, a project, a workflow and a user with non-null
            // ids, because each id is converted with toString here.
            props.put("buildLifeId", info.getBuildLifeId().toString());
            props.put("projectId", info.getProject().getId().toString());
            props.put("projectName", info.getProject().getName());
            props.put("workflowId", info.getOriginatingWorkflow().getId().toString());
            props.put("workflowName", info.getOriginatingWorkflow().getName());
            props.put("userId", info.getUser().getId().toString());
            props.put("userName", info.getUser().getName());
            props.put("stamps", stampList(info.getStampValues()));
            props.put("statuses", statusList(info.getStatuses()));

            properties = Collections.unmodifiableMap(props);
        }

        return properties;
    }

    private String stampList(List<String> stamps) {
        // Joins the stamp values with commas and no spaces, so ["1.0", "b7"] gives "1.0,b7", and
        // an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (!stamps.isEmpty()) {
            Iterator<?> i = stamps.iterator();
            if (i.hasNext()) {
                sb.append(i.next());
            }
            while (i.hasNext()) {
                sb.append(",").append(i.next());
            }
        }

        return sb.toString();
    }

    private String statusList(List<Status> statuses) {
        // Joins in the same way as stampList but uses each status's name, so statuses named
        // Success and Tested give "Success,Tested".
        StringBuilder sb = new StringBuilder();
        if (!statuses.isEmpty()) {
            Iterator<Status> i = statuses.iterator();
            if (i.hasNext()) {
                sb.append(i.next().getName());
            }
            while (i.hasNext()) {
                sb.append(",").append(i.next().getName());
            }
        }

        return sb.toString();
    }
}
