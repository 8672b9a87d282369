/*
 * Turns a repository change notification into a build request for the trigger's workflow build
 * profile. The request is dated at the change time rounded up to a whole second and is flagged as
 * a source change. The trigger keeps a persisted handle to its TriggerCode plus a transient
 * resolved copy, which getTriggerCode fills lazily from the handle. setTriggerCode and the
 * TriggerCode constructor set both together. delete removes the trigger code before the trigger
 * itself. duplicate creates and stores a fresh TriggerCode pointing at the copy before copying the
 * common attributes.
 */
package com.torrotix.anthill3.domain.trigger.remoterequest.repository;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.Trigger;
import com.torrotix.anthill3.domain.triggercode.TriggerCode;
import com.torrotix.anthill3.domain.triggercode.Triggerable;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.commons.util.xml.HandleMarshallingStrategy;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

@XMLSerializableElement(name="trigger")
public class RepositoryRequestTrigger extends Trigger
implements Triggerable {
    
    private static final long serialVersionUID = -6624563460332454220L;
    
    private static Logger log = Logger.getLogger(RepositoryRequestTrigger.class);
    
    /**
     * Link to the trigger code that is written out by XML serialization; the resolved object below
     * is transient, so this handle is what survives.
     */
    @XMLBasicElement(name="code", strategy=HandleMarshallingStrategy.class)
    protected Handle triggerCodeHandle;
    
    /**
     * Cache of the dereferenced trigger code; after deserialization it is null until
     * getTriggerCode reloads it from triggerCodeHandle.
     */
    private transient TriggerCode triggerCode;
    
    public RepositoryRequestTrigger() {
        // The no-argument form passes true to the superclass, whereas the TriggerCode constructor
        // passes false.
        super(true);
    }

    protected RepositoryRequestTrigger(boolean isNew) {
        super(isNew);
    }

    /**
     * Sets both the cached object and the handle, so getTriggerCode needs no dereference; unlike
     * setTriggerCode it neither checks for null nor marks the trigger dirty.
     */
    protected RepositoryRequestTrigger(TriggerCode triggerCode) {
        super(false);
        
        this.triggerCode = triggerCode;
        this.triggerCodeHandle = new Handle(triggerCode);
    }
    
    public void trigger(Date triggerDate, java.util.Properties props, Object cause) {
        // When the trigger is not triggerable, no request is made and only an info message is
        // logged.
        if (isTriggerable()) {
            try {
                // Round the trigger time up to the start of the next whole second.
                Calendar cal = Calendar.getInstance();
                cal.setTime(triggerDate);
                // Only rounds up: 12:00:05.001 becomes 12:00:06.000, while 12:00:05.000 is kept,
                // so the workspace date is never earlier than triggerDate.
                if (cal.get(Calendar.MILLISECOND) > 0) {
                    cal.add(Calendar.SECOND, 1);
                    cal.set(Calendar.MILLISECOND, 0);
                }
                Date date = cal.getTime();
                
                // The request targets the workflow's build profile, runs as the system user, and
                // records REPOSITORY as the source with this trigger as originator.
                BuildRequest request = new BuildRequest(getWorkflow().getBuildProfile(), 
                                                        UserFactory.getSystemUser(),
                                                        RequestSourceEnum.REPOSITORY, this);
                request.setWorkspaceDate(date);
                request.setSourceChangeFlag(true);
                request.setPriority(getPriority());
                request.logMessage("Requested by repository trigger: " 
                        + getName() + " (" + getId() + ")");
                
                log.debug("Requested by repository trigger: " 
                        + getName() + " (" + getId() + ")");
    
                // User overrides are applied before the props loop, so a property of the same name
                // passed in props is set after them.
                applyUserOverriddenPropertyValues(request);
    
                // A null props adds no properties; keys are cast to String, so a non-String key
                // throws ClassCastException, which the catch below does not handle.
                if (props != null) {
                    Enumeration propEnum = props.keys();
                    
                    while (propEnum.hasMoreElements()) {
                        String propName = (String) propEnum.nextElement();
                        String propValue = props.getProperty(propName);
                        
                        request.setPropertyValue(propName, propValue, false);
                    }
                }
                
                BuildService.getInstance().runBuild(request);
                
                if (log.isDebugEnabled()) {
                    log.debug("Request sent!");
                }
            }
            catch (PersistenceException e) {
                // Only persistence failures are passed to the exception service; other runtime
                // exceptions reach the caller.
                ExceptionService.getInstance().handleSystemException(e);
            }
        } else if (log.isInfoEnabled()) {
            log.info("Skipping trigger '" + getTriggerCode().getCode()
                      + "' it or its workflow or project "
                      + "is inactive or disabled.");
        }
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder s = new StringBuilder(RepositoryRequestTrigger.class.getName());
        s.append(" {");
        s.append("\n  id:         ").append(getId());
        s.append("\n  version:    ").append(getVer());
        s.append("\n  name:       ").append(getName());
        
        return s.toString();
    }
    
    public TriggerCode getTriggerCode() {
        // Dereferences at most once while the cache holds a value; returns null when neither the
        // cache nor the handle is set.
        if (triggerCode == null && triggerCodeHandle != null) {
            triggerCode = (TriggerCode) triggerCodeHandle.dereference();
        }
        return triggerCode;
    }

    public void setTriggerCode(TriggerCode triggerCode) {
        // Checked before setDirty, so a rejected call leaves the trigger unchanged.
        if (triggerCode == null) {
            throw new NullPointerException("Repository can not be null");
        }
        
        setDirty();
        
        this.triggerCode = triggerCode;
        this.triggerCodeHandle = new Handle(triggerCode);
    }
    
    /**
     * Requires a trigger code to be present, since the result is read from it.
     */
    public String getCode() {
        return getTriggerCode().getCode();
    }

    /**
     * @see com.torrotix.anthill3.domain.trigger.Trigger#delete()
     */
    public void delete() {
        // The trigger code is deleted first, then the trigger through the superclass.
        if ( getTriggerCode() != null ) {
            getTriggerCode().delete();
        }
        
        super.delete();
    }

    public Trigger duplicate() {
        if (log.isTraceEnabled()) {
            log.trace ("Begin duplicate");
        }
        
        RepositoryRequestTrigger result;

        try {
            result = new RepositoryRequestTrigger();

            try {
                // The copy gets its own new code, built from a handle to the copy and stored
                // before it is attached; the checked NoSuchAlgorithmException is rethrown
                // unchecked.
                TriggerCode triggerCode = new TriggerCode(new Handle(result));
                triggerCode.store();
                result.setTriggerCode(triggerCode);
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            
            // Runs after the new code is set; the original's trigger code is never shared with the
            // copy.
            this.copyCommonAttributes(result);
        }
        finally {
            // In finally, so the end message is traced even when duplication throws.
            if (log.isTraceEnabled()) {
                log.trace ("End duplicate");
            }
        }
        
        return result;
    }
}
