/*
 * Appends messages to per-request log files when distributed events arrive. getEventType and
 * getCriteria declare the wanted events: type "DistributedEvent" whose distributedEventType field
 * equals "BuildRequestLog". handleEvent reads requestId and message from the event and gets the
 * request's log file from LogNamingHelper. It then creates any missing parent directories and
 * appends the message. Exceptions inside the write block are logged, not rethrown.
 */
package com.torrotix.anthill3.domain.buildrequest;

import com.torrotix.anthill3.services.logging.LogNamingHelper;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventListener;
import com.torrotix.commons.services.event.criteria.Criteria;
import com.torrotix.commons.services.event.criteria.FieldEqualsCriteria;
import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

public class BuildRequestLogEventListener
        implements EventListener {
    
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(BuildRequestLogEventListener.class);
    
    /**
     * Criteria
     */
    private static final Criteria[] CRITERIA;

    /**
     * Static Initialization Block
     */
    static {
        CRITERIA = new Criteria[1];
        // The single criterion that getCriteria hands out in cloned form.
        CRITERIA[0] = new FieldEqualsCriteria("distributedEventType", "BuildRequestLog");
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#handleEvent(com.torrotix.commons.services.event.Event)
     */
    @Override
    public void handleEvent(Event event) {
        
        if (log.isDebugEnabled()) {
            log.debug("Got event: " + event.toString());
        }
        
        Long requestId = event.getLong("requestId");
        String message = event.getString("message");
        
        // An event with no requestId, no message or an empty message is ignored without logging
        // anything beyond the debug line above.
        if (requestId != null && !StringUtil.isEmpty(message)) {
            File logfile = LogNamingHelper.getInstance()
                    .createAbsoluteRequestLogFile(requestId);
            
            try {
                if (!logfile.getParentFile().exists()) {
                    // A failed mkdirs is turned into an IOException so that it reaches the outer
                    // catch and is logged like any other write failure; the message is then not
                    // written.
                    if (!logfile.getParentFile().mkdirs()) {
                        throw new IOException("Unable to create parent directories"
                                + " for request log file '" + logfile.getPath() + "'.");
                    }
                }
                
                FileWriter out = null;
                
                try {
                    // Opened in append mode, so each event adds to the end of the file instead of
                    // replacing earlier messages.
                    out = new FileWriter(logfile, true);
                    out.write(message);
                }
                finally {
                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (IOException e) {
                            // A close failure is only a warning, because the message has already
                            // been handed to the writer at that point.
                            log.warn("Unable to close request log file output"
                                    + " writer: " + e.getMessage(), e);
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception thrown inside the try, including the directory failure above, is
                // logged as an error and dropped instead of propagating to the caller of
                // handleEvent.
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#getCriteria()
     */
    @Override
    public Criteria[] getCriteria() {
        // Returns a copy of the static array, so a caller that changes its copy cannot change what
        // later calls return; the Criteria object inside is shared, not copied.
        return ObjectUtils.clone(CRITERIA);
    }

    /**
     * @see com.torrotix.commons.services.event.EventListener#getEventType()
     */
    @Override
    public String getEventType() {
        return "DistributedEvent";
    }
}
