/*
 * Creates a Quality Center defect. After the sign-in request it builds a field map from summary,
 * description, assignee, detection data, priority, severity and status. It merges the additional
 * parameters over that map, posts it as one defect entity, then prints and returns the id from the
 * answer.
 */
package com.torrotix.bugdriver3.mqc;

import com.torrotix.bugdriver3.CreateIssueCommand;
import com.torrotix.command.CommandException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Creates a defect; returns its id. The additional parameters are set as further fields by
 * their field names. The issue project is not used: the project is the one set with setProject.
 */
public class QualityCenterCreateDefectCommand extends QualityCenterCommand implements CreateIssueCommand {

    private static final long serialVersionUID = 1L;

    private String detectedBy;
    private Date detectionDate;
    private String priority;
    private String severity;
    private String status;
    /**
     * Never null, because the setter replaces null with an empty map.
     */
    private Map<String, String> additionalParameters = new HashMap<String, String>();

    public QualityCenterCreateDefectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setDetectedBy(String detectedBy) {
        this.detectedBy = detectedBy;
    }

    public void setDetectionDate(Date detectionDate) {
        // Copied on the way in, so later changes to the caller's Date do not change the one sent.
        this.detectionDate = detectionDate == null ? null : new Date(detectionDate.getTime());
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAdditionalParameters(Map<String, String> additionalParameters) {
        // Also copied, so changing the caller's map afterwards has no effect on the request.
        this.additionalParameters = additionalParameters == null
            ? new HashMap<String, String>() : new HashMap<String, String>(additionalParameters);
    }

    @Override
    public Object execute() throws CommandException {
        authenticate();
        // Without a set date, the current date is used. Only the day is sent, formatted as
        // yyyy-MM-dd in the JVM's default time zone.
        Date detected = detectionDate == null ? new Date() : detectionDate;
        Map<String, String> values = map("name", summary, "description", description,
                "owner", getAssignee(),
                "detected-by", detectedBy, "creation-time", new SimpleDateFormat("yyyy-MM-dd").format(detected),
                "priority", priority, "severity", severity, "status", status);
        // Added last, so an additional parameter with the same name as a standard field, such as
        // status, overrides it. Null values among them are then dropped by entity like the others.
        values.putAll(additionalParameters);
        String answer = request("POST", defectsPath(), "application/xml", xmlText(entity(values)));
        // The id comes from the Fields of the created entity; if absent, null is printed and
        // returned.
        String id = fields(xml(answer)).get("id");
        println("Created defect " + id);
        return id;
    }
}
