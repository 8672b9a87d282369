/*
 * Starts builds when a ClearCase UCM event arrives for this trigger's repository. trigger reads
 * the project VOB and stream names from the event properties. getMatchingSourceConfigs picks the
 * repository's source configs whose resolved names match. triggerMatchingSourceConfigs collects
 * the triggerable build profiles for those configs. getRequestsForProfiles turns each profile into
 * a build request, which runBuilds hands to the build service. Bad input and failures are logged
 * rather than thrown back to the sender of the event.
 */
package com.torrotix.anthill3.domain.repository.clearcase;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.repository.RepositoryTrigger;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.SourceConfigFactory;
import com.torrotix.anthill3.domain.source.clearcase.ClearCaseSourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

@XMLSerializableElement(name = "clearcase-ucm-repository-trigger")
public class ClearCaseRepositoryTrigger extends RepositoryTrigger<ClearCaseRepository, 
    ClearCaseSourceConfig> {
    
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;
    /** Logger */
    private static final Logger log = Logger.getLogger(ClearCaseRepositoryTrigger.class); 
    
    /**
     * Event property keys that select the source configs. They are used only for matching and are
     * never copied into build requests.
     */
    public static final String PROJECT_VOB_NAME = "pvob-name";
    public static final String STREAM_NAME = "stream-name";

    public ClearCaseRepositoryTrigger() throws NoSuchAlgorithmException {
        super();
    }
    
    /**
     * 
     * @param isNew
     */
    ClearCaseRepositoryTrigger(boolean isNew) {
        super(isNew);
    }


    @Override
    public void setRepository(ClearCaseRepository rep) {
        super.setRepository(rep);
    }


    public void trigger(Date triggerDate, Properties properties, Object cause) {
        // A trigger that is not triggerable only logs at info level and does nothing else.
        if (this.isTriggerable()) {
            try {
                String pvobName = properties.getProperty(PROJECT_VOB_NAME);
                String streamName = properties.getProperty(STREAM_NAME);
                
                // verify parameters
                if (pvobName == null || pvobName.length() == 0) {
                    log.error("ClearCase UCM Trigger must pass a " + PROJECT_VOB_NAME + " parameter.");
                }
                else if (streamName == null || streamName.length() == 0) {
                    log.error("ClearCase UCM Trigger must pass a " + STREAM_NAME
                                    + " parameter.");
                }
                else {
                    Set<ClearCaseSourceConfig> matchingSourceConfigs = 
                        getMatchingSourceConfigs(pvobName, streamName);
                    
                    triggerMatchingSourceConfigs(triggerDate, properties, cause, 
                                                    matchingSourceConfigs);
                }
            }
            catch (Exception e) {
                // Any exception, checked or runtime, is logged with the trigger name instead of
                // reaching the caller.
                log.error("Error occurred processing event sent to ClearCase UCM Repository " +
                                "trigger '" + this.getName() + "'" + e.getMessage(), e);
            }
        }
        else {
            if (log.isInfoEnabled()) {
                log.info("Ignoring event sent to ClearCase UCM Repository " +
                        "trigger '" + this.getName() + "' because it is " +
                        "currently inactive");
            }
        }
    }
    
    
    
    protected Set<ClearCaseSourceConfig> getMatchingSourceConfigs(String pvobName, String streamName)
        throws PersistenceException {
        
        // Backslashes become forward slashes on both sides and names are compared
        // case-insensitively. So an event carrying \MyPvob matches a config whose VOB resolves to
        // /mypvob.
        pvobName = pvobName.replace("\\", "/");
        Set<ClearCaseSourceConfig> matchingSourceConfigs 
                                = new HashSet<ClearCaseSourceConfig>();
        
        // find configs that match the parameters
        SourceConfig[] sourceConfigs = 
            SourceConfigFactory.getInstance().restoreAllForRepo(getRepository());

        // Only UCM dynamic and existing-view snapshot configs are compared; other source config
        // types never match. Configs set to ignore repository triggers are skipped before any
        // comparison.
        for (SourceConfig sourceConfig : sourceConfigs) {
            // if it's ignoring, the trigger doesn't matter
            if (sourceConfig.isIgnoringRepositoryTrigger()) {
                continue;
            }
            if (sourceConfig instanceof CCUcmDynamicSourceConfig) {
                CCUcmDynamicSourceConfig ccSourceConfig 
                                        = (CCUcmDynamicSourceConfig) sourceConfig;
                // resolve properties
                String scStreamName = resolve(ccSourceConfig.getStreamName());
                String scVOBName = resolve(ccSourceConfig.getProjectVobName());
                scVOBName = scVOBName.replace("\\", "/");
                
                // add it if stream and VOB match
                if (scStreamName.equalsIgnoreCase(streamName)
                        && scVOBName.equalsIgnoreCase(pvobName)) {
                        matchingSourceConfigs.add(ccSourceConfig);
                    }
            }
            else if (sourceConfig instanceof 
                            com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig) {
                
                com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig ccSourceConfig = 
                    (com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCaseSourceConfig) sourceConfig;
                // resolve properties
                String scStreamName = resolve(ccSourceConfig.getStreamName());
                String scVOBName = resolve(ccSourceConfig.getProjectVobName());
                scVOBName = scVOBName.replace("\\", "/");
                
                // add it if stream and VOB match
                if (scStreamName.equalsIgnoreCase(streamName)
                    && scVOBName.equalsIgnoreCase(pvobName)) {
                    matchingSourceConfigs.add(ccSourceConfig);
                }
            }
        }
        return matchingSourceConfigs;
    }
    
    protected void triggerMatchingSourceConfigs(Date triggerDate, Properties properties, Object cause,
            Set<ClearCaseSourceConfig> matchingSourceConfigs) 
            throws PersistenceException {
        
        // There are three logged outcomes: no matching configs (error), matches but no triggerable
        // profiles (warning), or builds started (info, with the count).
        if (!matchingSourceConfigs.isEmpty()) {
            // gather profiles
            BuildProfile[] profiles = this
                    .getTriggerableProfilesForSourceConfigs(matchingSourceConfigs);

            if (profiles != null && profiles.length > 0) {
                BuildRequest[] requests = getRequestsForProfiles(profiles,
                        triggerDate, properties);
                log.info("Repository trigger on " + getRepository().getName() + 
                         " is triggering " + requests.length + " builds");
                runBuilds(requests);
            }
            else {
                log.warn("Repository trigger on " + getRepository().getName() + 
                        " is triggering 0 builds");
            }
        }
        else {
            log.error("Repository trigger on " + getRepository().getName()
                            + " did not find any projects to trigger.");
        }
    }
    
    protected void runBuilds(BuildRequest[] requests) {
        // Hands all requests to the BuildService singleton in one call.
        BuildService.getInstance().runBuilds(requests);
    }

    /**
     * creates build requests 
     * @param profiles
     * @param triggerDate
     * @param props
     * @return
     * @throws PersistenceException
     */
    protected BuildRequest[] getRequestsForProfiles(BuildProfile[] profiles, 
            Date triggerDate, Properties props)
        throws PersistenceException {
        
        // A HashSet, so the returned array has no defined order, and requests that are equal under
        // BuildRequest.equals appear only once.
        Set<BuildRequest> requests = new HashSet<BuildRequest>();
        
        for (BuildProfile profile : profiles) {
            BuildRequest request = createBuildRequest(profile);
            // Each request is marked as a source change, takes this trigger's priority and uses
            // the trigger date as its workspace date.
            request.setSourceChangeFlag(true);
            request.setPriority(this.getPriority());
            request.setWorkspaceDate(triggerDate);
            request.logMessage("Requested by repository trigger on " 
                                    + this.getRepository().getName());
            // Every other event property is copied onto the request. For example, pvob-name,
            // stream-name and foo=bar leave only foo=bar on the request.
            if (props != null) {
                Enumeration propertyNames = props.keys();
                while (propertyNames.hasMoreElements()) {
                    String propName = (String) propertyNames.nextElement();
                    // skip special properties
                    if (PROJECT_VOB_NAME.equals(propName)
                        || STREAM_NAME.equals(propName)) {
                        continue;
                    }
                    String propValue = props.getProperty(propName);
                    request.setPropertyValue(propName, propValue, false);
                }
            }
            requests.add(request);
            
        }
        
        // convert to array
        return requests.toArray(new BuildRequest[requests.size()]);
    }
    
    protected BuildRequest createBuildRequest(BuildProfile profile) throws PersistenceException {
        // Requests originate from the system user, with REPOSITORY as the source and this trigger
        // as the origin.
        return BuildRequest.createOriginatingRequest(profile, UserFactory.getSystemUser(), 
            RequestSourceEnum.REPOSITORY, this);
    }
    
    /**
     * Process the given String, replacing all property references with 
     * set values.  
     * @param string
     * @return resolved form of given String
     */
    protected String resolve(String string) {
        // Resolution is delegated to ParameterResolver.resolve.
        String svnURL = ParameterResolver.resolve(string);
        return svnURL;
    }

    @Override
    protected Set<String> locatePathsForSourceConfig(ClearCaseSourceConfig sourceConfig) {
        // No path set is provided; this class matches source configs by stream and project VOB
        // names instead.
        return null;
    }

    @Override
    protected Set<String> locateExcludedPathsForSourceConfig(
                    ClearCaseSourceConfig sourceConfig) {
        // Likewise no excluded paths; exclusion by path plays no part in this trigger's matching.
        return null;
    }
}
