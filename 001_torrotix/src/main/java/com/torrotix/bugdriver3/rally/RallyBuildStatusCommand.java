/*
 * Records a finished build in Rally. It works out the start time as now minus the duration, gets a
 * write token, and creates a Build under the given build definition.
 */
package com.torrotix.bugdriver3.rally;

import com.torrotix.command.CommandException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/**
 * Records a build of a build definition: its result, duration in seconds, message and number.
 */
public class RallyBuildStatusCommand extends RallyCommand {

    private static final long serialVersionUID = 1L;

    private String buildDefinitionId;
    private long duration;
    private boolean success;
    private String message;
    private String label;

    public RallyBuildStatusCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setBuildDefinitionId(String buildDefinitionId) {
        this.buildDefinitionId = buildDefinitionId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public Object execute() throws CommandException {
        // The start is sent as ISO-8601 in UTC with milliseconds, whatever the JVM's time zone.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Duration is in seconds, hence the factor 1000: a duration of 90 puts the start 90000 ms
        // before now, and 0 puts it at now.
        String start = iso.format(new Date(System.currentTimeMillis() - duration * 1000L));
        String token = authorize();
        // The definition reference is built from the id alone, not from a looked-up artifact. The
        // success flag becomes SUCCESS or FAILURE, and the label is sent as the build number.
        write(WSAPI + "/build/create", token, obj("Build", obj(
                "BuildDefinition", "/builddefinition/" + buildDefinitionId,
                "Duration", Long.valueOf(duration),
                "Status", success ? "SUCCESS" : "FAILURE",
                "Message", message,
                "Number", label,
                "Start", start)));
        return null;
    }
}
