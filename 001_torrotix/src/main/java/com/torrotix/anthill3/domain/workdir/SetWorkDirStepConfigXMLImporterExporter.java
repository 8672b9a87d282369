/*
 * Converts a SetWorkDirStepConfig to and from the export XML by adding three child elements to the
 * common step-config element that the superclass builds. Export writes the clean flag, a handle to
 * the work dir script and the release-prior-locks flag, and it queues the script itself for
 * export. Import first lets the superclass create the config and then reads the same three
 * children back under the same names.
 */
package com.torrotix.anthill3.domain.workdir;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class SetWorkDirStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {

    /** the clean element name. */
    private final static String CLEAN_WORK_DIR = "clean";

    /** the work-dir-script element name. */
    private final static String WORK_DIR_SCRIPT = "work-dir-script";
    
    /** the releasing locks element name. */
    private final static String RELEASE_PRIOR_LOCKS = "release-prior-locks";

    
    /**
     * {@inheritDoc}
     */
    @Override
    public Element doExport(Object obj, String exportElementName, XMLExportContext exportContext) {
        SetWorkDirStepConfig stepConfig = ((SetWorkDirStepConfig) obj);

        // The superclass builds the element with the common step attributes, and the step-specific
        // children are appended to it afterwards.
        Element ret = super.doExport(stepConfig, exportElementName, exportContext);

        ret.appendChild(createTextElement(exportContext, CLEAN_WORK_DIR, 
            String.valueOf(stepConfig.getCleanWorkDir())));
        ret.appendChild(createHandleElement(
            exportContext, WORK_DIR_SCRIPT, stepConfig.getWorkDirScript()));
        // Queuing the referenced script puts it into the same export, so the handle written just
        // above can be resolved by lookupPersistent during import.
        exportContext.addToExport(stepConfig.getWorkDirScript(), WORK_DIR_SCRIPT);
        ret.appendChild(createTextElement(exportContext, 
            RELEASE_PRIOR_LOCKS, stepConfig.isReleasingPriorLocks()));
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object doImport(Element element, XMLImportContext importContext) {
        getPersistentClass(element);
        getPersistentVersion(element);

        // The superclass creates the config and fills in its common attributes; the cast holds
        // only when the element describes a SetWorkDirStepConfig.
        SetWorkDirStepConfig stepConfig = (SetWorkDirStepConfig) super.doImport(element, importContext);
        
        try { 
            stepConfig.setCleanWorkDir(DOMUtils.getFirstChildTextAsBoolean(element, CLEAN_WORK_DIR));

            Element workDirElement = DOMUtils.getFirstChild(element, WORK_DIR_SCRIPT);
            Handle workDirScriptHandle = readHandle(workDirElement);

            // The handle read from the file is translated through the import context, which maps
            // exported handles to the scripts that were created or reused earlier in the same
            // import.
            WorkDirScript wds = (WorkDirScript) importContext.lookupPersistent(workDirScriptHandle);
            stepConfig.setWorkDirScript(wds);
            
            stepConfig.setReleasingPriorLocks(DOMUtils.getFirstChildTextAsBoolean(element, RELEASE_PRIOR_LOCKS));
        }
        catch (Exception e) {
            // Any failure while reading the three children is rethrown unchecked, so doImport
            // declares no exceptions and this config's import stops.
            throw new RuntimeException(e);
        }
        return stepConfig;
    }
}
