/*
 * Turns an exported build job config element into a GenericJobConfig made of an ordered list of
 * steps, and refuses export outright. doImport first maps the old BuildJobConfig handle to the new
 * config, then reads the source-config type and status handles. It then adds steps in a fixed
 * order: source-specific setup, optional cleanup, workspace population, changelog, stamp,
 * dependency resolution, builders, an optional label, publishers, source-specific teardown and
 * status assignment. Builder and publisher elements are imported through importXML with the same
 * context.
 */
package com.torrotix.anthill3.domain.jobconfig.build;

import com.torrotix.anthill3.domain.artifacts.ResolveDependencyArtifactsStepConfig;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScript;
import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevRemoveWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCLockStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.CCUnlockStepConfig;
import com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseSourceConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceCreateClientspecStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceDeleteClientspecStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceGetClientInfoStepConfig;
import com.torrotix.anthill3.domain.source.perforce.PerforceSourceConfig;
import com.torrotix.anthill3.domain.stamp.StampStepConfig;
import com.torrotix.anthill3.domain.status.AssignStatusStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class BuildJobConfigXMLImporterExporter extends XMLImporterExporter {
    /**
     * Records checked exceptions before they are wrapped.
     */
    private static final Logger log = Logger.getLogger(BuildJobConfigXMLImporterExporter.class); 

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // Always throws, so a BuildJobConfig can be read in but never written back out.
        throw new UnsupportedOperationException("BuildJobConfig is no longer supported");
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The id is read so the old handle can be rebuilt; the version is read and its value
        // discarded.
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        
        // The import always produces a GenericJobConfig, never a BuildJobConfig.
        GenericJobConfig jobConfig = new GenericJobConfig(true);

        Handle newHandle = new Handle(jobConfig);
        // The old handle is keyed by BuildJobConfig.class and the stored id. It is mapped to both
        // the new handle and the new object before any nested importXML call, so lookups made
        // while importing builders and publishers already see the mapping.
        Handle oldHandle = new Handle(BuildJobConfig.class, id);
        context.mapHandle(oldHandle, newHandle);
        context.mapPersistent(oldHandle, jobConfig);

        try {
            jobConfig.setName(DOMUtils.getFirstChildText(element, "name"));
            jobConfig.setDescription(DOMUtils.getFirstChildText(element, "description"));

            String scTypeString = DOMUtils.getFirstChildText(element, "source-config-type");
            Element successStatElem = DOMUtils.getFirstChild(element, "success-status");
            Element failStatElem = DOMUtils.getFirstChild(element, "fail-status");
            
            // A missing class raises ClassNotFoundException, a checked exception that ends up
            // logged and wrapped at the bottom; scType then selects source-specific steps and is
            // passed to each create factory.
            Class scType = Class.forName(scTypeString);

            // Status elements are optional. When present, the stored handle is translated through
            // the context to its imported counterpart; a null here later leaves out the matching
            // assign-status step.
            Handle successStatusHandle = successStatElem == null ? null
                    : context.lookupHandle(readHandle(successStatElem));

            Handle failureStatusHandle = failStatElem == null ? null
                    : context.lookupHandle(readHandle(failStatElem));
            
            // Perforce gets create-clientspec, then get-client-info, before any other step; its
            // delete step is added near the end.
            if (PerforceSourceConfig.class.equals(scType)) {
                PerforceCreateClientspecStepConfig createClientspec = new PerforceCreateClientspecStepConfig();
                jobConfig.addStep(createClientspec);
                
                PerforceGetClientInfoStepConfig infoStep = new PerforceGetClientInfoStepConfig();
                jobConfig.addStep(infoStep);
            }
            
            // ClearCase gets a lock step here and an unlock step near the end.
            if (ClearCaseSourceConfig.class.equals(scType)) {
                CCLockStepConfig lockStep = new CCLockStepConfig();
                jobConfig.addStep(lockStep);
            }
            
            // Cleanup is added only when should-cleanup parses to exactly 4; a value such as 0
            // adds nothing. A non-numeric value throws NumberFormatException, which passes through
            // unwrapped.
            if (Integer.parseInt(DOMUtils.getFirstChildText(element, "should-cleanup")) == 4) {
                try {
                    // Any Throwable from creating or adding the step is swallowed, so a failure
                    // leaves the step out and the import continues.
                    jobConfig.addStep(CleanupStepConfig.create(scType));
                } catch (Throwable t) {
                    
                }
            }
            
            try {
                // Handled the same way: if no populate step can be made for scType, the config
                // goes on without one.
                jobConfig.addStep(PopulateWorkspaceStepConfig.create(scType));
            } catch (Throwable t) {
                
            }
            
            // === changelog stuff
            {
                Element changelogStatusElement = DOMUtils.getFirstChild(element, "changelog-status");
                // When both changelog-status and changelog-status-script are present, two separate
                // changelog steps are added, one carrying the start status handle and one carrying
                // the start status script.
                if (changelogStatusElement != null) {
                    Handle oldChangelogStatusHandle = readHandle(changelogStatusElement);
                    Handle newChangelogStatusHandle = context.lookupHandle(oldChangelogStatusHandle);
                    GetChangelogStepConfig changeLogStepConfig = GetChangelogStepConfig.create(scType);
                    changeLogStepConfig.setStartStatus(newChangelogStatusHandle);
                    
                    jobConfig.addStep(changeLogStepConfig);
                    
                }
    
                Element changelogStatusScriptElement = DOMUtils.getFirstChild(element, "changelog-status-script");
                if (changelogStatusScriptElement != null) {
                    GetChangelogStepConfig changeLogStepConfig = GetChangelogStepConfig.create(scType);
                    changeLogStepConfig.setStartStatusScript(DOMUtils.getChildText(changelogStatusScriptElement));
                    
                    jobConfig.addStep(changeLogStepConfig);
                    
                }
    
    
                Element stampStyleElement = DOMUtils.getFirstChild(element, "stamp-style");
                // The stamp step is added unconditionally, with its stamp style handle translated
                // through the context.
                Handle oldStampStyleHandle = readHandle(stampStyleElement);
                Handle newStampStyleHandle = context.lookupHandle(oldStampStyleHandle);
    
                StampStepConfig stepConfig = new StampStepConfig();
                stepConfig.setStampStyleHandle(newStampStyleHandle);
                
                jobConfig.addStep(stepConfig);
            }
            
            
            // === RESOLVE DEPENDENCY ARTIFACTS STEP
            jobConfig.addStep(new ResolveDependencyArtifactsStepConfig());
           
            // === steps ===
            Element stepConfigsElement = DOMUtils.getFirstChild(element, "step-configs");

            Element[] builderElements = DOMUtils.getChildElementArray(
                    stepConfigsElement, "builder");
            // Builders are imported in document order and cast to StepConfig; they follow
            // dependency resolution and precede labeling.
            for (int i=0; i<builderElements.length; i++) {
                jobConfig.addStep((StepConfig) importXML(builderElements[i], context));
            }

            // === should tag
            Long shouldTagConditionId = new Long(DOMUtils.getFirstChildText(element, "should-tag"));
            
            // Any should-tag id other than NEVER_ID adds a label step. The id is used directly as
            // the precondition handle, with no context lookup, unlike the status handles.
            if (!StepPreConditionScript.NEVER_ID.equals(shouldTagConditionId)) {
                LabelStepConfig labelStep = LabelStepConfig.create(scType);
                labelStep.setPreConditionScript(new Handle(StepPreConditionScript.class, shouldTagConditionId));
                
                jobConfig.addStep(labelStep);
            }
            
            // === PUBLISHERS 
            Element[] publisherElements = DOMUtils.getChildElementArray(
                    stepConfigsElement, "publisher");
            // Publishers come from the same step-configs element but are added after the optional
            // label step.
            for (int i=0; i<publisherElements.length; i++) {
                jobConfig.addStep((StepConfig) importXML(publisherElements[i], context));
            }
            
            if (PerforceSourceConfig.class.equals(scType)) {
                PerforceDeleteClientspecStepConfig deleteClientspec = new PerforceDeleteClientspecStepConfig();
                jobConfig.addStep(deleteClientspec);
            }
            
            // The ClearCase unlock and Accurev remove-workspace steps get the ALWAYS precondition;
            // the Perforce delete step has none set.
            if (ClearCaseSourceConfig.class.equals(scType)) {
                CCUnlockStepConfig unlockStep = new CCUnlockStepConfig();
                unlockStep.setPreConditionScript(StepPreConditionScript.ALWAYS);
                jobConfig.addStep(unlockStep);
            }
            
            if (AccurevSourceConfig.class.equals(scType)) {
                AccurevRemoveWorkspaceStepConfig removeWorkspaceStep = new AccurevRemoveWorkspaceStepConfig();
                removeWorkspaceStep.setPreConditionScript(StepPreConditionScript.ALWAYS);
                jobConfig.addStep(removeWorkspaceStep);
            }
            
            // Status steps go last, gated by ALL_PRIOR_SUCCESS for success and ANY_PRIOR_FAILURE
            // for failure.
            if (successStatusHandle != null) {
                AssignStatusStepConfig assignSuccessStep = 
                    new AssignStatusStepConfig(successStatusHandle);
                assignSuccessStep.setName("Assign Status - Success");
                assignSuccessStep.setPreConditionScript(StepPreConditionScript.ALL_PRIOR_SUCCESS);
                
                jobConfig.addStep(assignSuccessStep);
            }
            
            if (failureStatusHandle != null) {
                AssignStatusStepConfig assignFailureStep = 
                    new AssignStatusStepConfig(failureStatusHandle);
                assignFailureStep.setName("Assign Status - Failure");
                assignFailureStep.setPreConditionScript(StepPreConditionScript.ANY_PRIOR_FAILURE);
                
                jobConfig.addStep(assignFailureStep);
            }
           
            return jobConfig;
        }
        catch (RuntimeException e) {
            // Runtime exceptions, including NumberFormatException from the numeric fields, are
            // rethrown unwrapped and unlogged; only checked exceptions reach the branch below.
            throw e;
        }
        catch (Exception e) {
            log.error("Exception while doing import: " + e.getMessage(), e);
            throw new RuntimeException("Exception whilc doing build job config XML import: " + e.getMessage(), e);
        }
    }
}
