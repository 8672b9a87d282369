package com.torrotix.anthill3.domain.step;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Exports and imports the fields common to all step configs. Subclasses build on doBaseExport and
 * doBaseImport.
 */
public class StepConfigXMLImporterExporter 
extends XMLImporterExporter {
    
    /**
     * This number is written into each exported element, and doImport compares the document's
     * version against it.
     */
    protected static final int CURRENT_VERSION = 3;

    private static final String STEP_PRE_CONDITION_SCRIPT = "step-pre-condition-script";
    private static final String STEP_OBJECT = "step-object";
    private static final String POST_PROCESS_SCRIPT = "post-process-script";
    private static final String STEP_CONDITION = "step-condition";
    private static final String PRE_CONDITION_SCRIPT = "pre-condition-script";
    private static final String RUN_IN_PREFLIGHT_ONLY = "run-in-preflight-only";
    private static final String RUN_IN_PREFLIGHT = "run-in-preflight";
    private static final String IS_ACTIVE = "is-active";
    private static final String IGNORE_FAILURES = "ignore-failures";
    private static final String TIMEOUT = "timeout";
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";


    /**
     * @see com.torrotix.anthill3.domain.xml.XMLExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StepConfig stepConfig = (StepConfig) obj;
        
        Element element = createPersistentElement(stepConfig, context, name, CURRENT_VERSION);
        
        doBaseExport(element, stepConfig, context);
        
        return element;
    }


    /**
     * Writes the common StepConfig fields into the given element.
     * @param element the element to fill
     * @param stepConfig the StepConfig being exported
     * @param context the XMLExportContext
     */
    protected void doBaseExport(Element element, StepConfig stepConfig, XMLExportContext context) {
        // Export the script
        context.addToExport(stepConfig.getPreConditionScript(), STEP_PRE_CONDITION_SCRIPT);
        
        // The pre-condition script is queued for export just above, so the handle written here can
        // be resolved again on import.
        element.appendChild(createTextElement(context, NAME, stepConfig.getName()));
        element.appendChild(createTextElement(context, DESCRIPTION, stepConfig.getDescription()));
        element.appendChild(createHandleElement(context, PRE_CONDITION_SCRIPT, stepConfig.getPreConditionScript()));
        element.appendChild(createTextElement(context, TIMEOUT, stepConfig.getTimeout()));
        element.appendChild(createTextElement(context, IGNORE_FAILURES, stepConfig.isIgnoreMyFailures()));
        element.appendChild(createTextElement(context, IS_ACTIVE, stepConfig.isActive()));
        element.appendChild(createTextElement(context, RUN_IN_PREFLIGHT, stepConfig.isRunInPreflight()));
        element.appendChild(createTextElement(context, RUN_IN_PREFLIGHT_ONLY, stepConfig.isRunInPreflightOnly()));

        // Export the post process script
        context.addToExport(stepConfig.getPostProcessScript(), POST_PROCESS_SCRIPT);
        // This follows the same pattern: the post-process script is queued first, then its handle
        // is written.
        element.appendChild(createHandleElement(context, POST_PROCESS_SCRIPT, stepConfig.getPostProcessScript()));
        

        // Export the object holding this step config, if any
        if (stepConfig.getObjectWithStepConfig() != null) {
            // The owning object is nested as a full export, and its element is omitted when there
            // is no owner.
            element.appendChild(exportXML(stepConfig.getObjectWithStepConfig(), STEP_OBJECT, context));
        }
    }


    /**
     * Create a new instance of a StepConfig.  Note that this method doesn't actually
     * create a StepConfig with the same id as in the document, this is saved for the context.
     * @param element the Element
     * @param context the XMLImportContext
     * @return an instance of a StepConfig, properly instantiated.
     * @throws ClassNotFoundException on error
     * @throws IllegalAccessException on error
     * @throws InstantiationException on error
     */
    protected StepConfig newInstance(Element element, XMLImportContext context)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // The class comes from the element's persistent class name. It must be loadable and must
        // have an accessible no-argument constructor.
        String className = getPersistentClass(element);
        
        Class stepConfigClass = Class.forName(className);
        
        return (StepConfig)stepConfigClass.newInstance();
    }


    /**
     * Reads the common StepConfig fields from the given element.
     * @param element the element to read
     * @param stepConfig the StepConfig to fill
     * @param context the XMLImportContext
     * @throws ClassNotFoundException on error
     * @throws PersistenceException on persistence error
     */
    protected void doBaseImport(Element element, StepConfig stepConfig, XMLImportContext context) 
    throws ClassNotFoundException, PersistenceException {
        String name = DOMUtils.getFirstChildText(element, NAME);
        stepConfig.setName(name);
        
        String description = DOMUtils.getFirstChildText(element, DESCRIPTION);
        stepConfig.setDescription(description);

        // Timeout and ignore-failures are read without any presence check. The three flags that
        // follow are optional instead.
        long timeout = DOMUtils.getFirstChildTextAsLong(element, TIMEOUT);
        stepConfig.setTimeout(timeout);
        
        boolean ignoreMyFailures = DOMUtils.getFirstChildTextAsBoolean(element, IGNORE_FAILURES);
        stepConfig.setIgnoreMyFailures(ignoreMyFailures);
        
        // When a flag element is absent, the instance keeps the value its constructor gave it.
        Boolean active = DOMUtils.tryGetFirstChildTextAsBoolean(element, IS_ACTIVE);
        if (active != null) {
            stepConfig.setActive(active);
        }

        Boolean runInPreflight = DOMUtils.tryGetFirstChildTextAsBoolean(element, RUN_IN_PREFLIGHT);
        if (runInPreflight != null) {
            stepConfig.setRunInPreflight(runInPreflight);
        }

        Boolean runInPreflightOnly = DOMUtils.tryGetFirstChildTextAsBoolean(element, RUN_IN_PREFLIGHT_ONLY);
        if (runInPreflightOnly != null) {
            stepConfig.setRunInPreflightOnly(runInPreflightOnly);
        }
        
        // If there is a PRE_CONDITION_SCRIPT element, we are dealing with
        // the new style step conditions.  Otherwise, use step condition factory
        // to restore/import a step condition.
        
        Element stepPreConditionElement = DOMUtils.getFirstChild(element, PRE_CONDITION_SCRIPT);
        
        // The id in the document belongs to the exporting system, and the context maps it to the
        // handle used here.
        if (stepPreConditionElement != null) {
            // get old script id
            Handle oldScriptHandle = readHandle(stepPreConditionElement);
            
            // lookup the new script handle
            Handle newScriptHandle = context.lookupHandle(oldScriptHandle);
            
            stepConfig.setPreConditionScript(newScriptHandle);
        }
        else {
            // Import a step condition for reverse compatibility
            StepPreConditionScriptFactory factory = StepPreConditionScriptFactory.getInstance();
            // Without a pre-condition-script element, the legacy step-condition id is turned into
            // a script through the factory.
            Long scriptId = DOMUtils.getFirstChildTextAsLong(element, STEP_CONDITION);
            stepConfig.setPreConditionScript(factory.restore(scriptId));
        }
        
        // Lookup the post process script handle
        Element postProcessScriptElement = DOMUtils.getFirstChild(element, POST_PROCESS_SCRIPT);        
        // With no post-process element, the post-process script keeps its constructed value.
        if (postProcessScriptElement != null) {
            // get old script id
            Handle oldScriptHandle = readHandle(postProcessScriptElement);
            
            // lookup the new script handle
            Handle newScriptHandle = context.lookupHandle(oldScriptHandle);
            
            stepConfig.setPostProcessScript(newScriptHandle);
        }
        
        Element stepObjectElement = DOMUtils.getFirstChild(element, STEP_OBJECT);
        
        if (stepObjectElement != null) {
            stepConfig.setObjectWithStepConfig(importXML(stepObjectElement, context));
        }
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext context) {
        // Check the version
        int version = getPersistentVersion(element);
        
        if (version == CURRENT_VERSION) {
            getPersistentId(element);
        }
        
        // Runtime exceptions pass through unchanged, while checked ones, such as reflection or
        // persistence errors, are wrapped in a RuntimeException.
        try {
            // Load the original object from the document
            StepConfig stepConfig = newInstance(element, context);
            
            // Load the base elements
            doBaseImport(element, stepConfig, context);
            
            return stepConfig;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
