package com.torrotix.anthill3.domain.jobconfig.generic;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobconfig.JobConfigFactory;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLImporterExporter for the GenericJobConfig.
 */
public class GenericJobConfigXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written into every exported element. Import reads the version but does not branch on it.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(final Object obj, final String name, final XMLExportContext context) {
        final GenericJobConfig jobConfig = (GenericJobConfig) obj;

        // export the job config.
        final Document doc = context.getDocument();
        final Element element = createPersistentElement(jobConfig, context, name, CURRENT_VERSION);

        context.markAsExported(jobConfig);
        
        // set the job name
        element.appendChild(createTextElement(context, "name", jobConfig.getName()));
        
        // set the job description
        element.appendChild(createTextElement(context, "description", jobConfig.getDescription()));

        // If this is a library job config
        if (jobConfig.isLibraryJobConfig()) {
            // Export the life cycle model handle
            Persistent lcm = jobConfig.getLifeCycleModel();
            // A library config is exported without a project-handle. On import, the absence of
            // that element is what marks a config as library.
            element.appendChild(createHandleElement(context, "life-cycle-model", lcm));
            
            // Mark as resolvable
            context.addToExport(lcm, "life-cycle-model");
            
            // Export the source config type
            if (jobConfig.getSourceConfigType() != null) {
                element.appendChild(createTextElement(context, "source-config-type", jobConfig.getSourceConfigType().getName()));
            }
        }
        else {
            // Export the project handle
            element.appendChild(createHandleElement(context, "project-handle", jobConfig.getProjectHandle()));
        }

        // export the step configs.
        final Element stepConfigsElement = doc.createElement("step-configs");
        // Steps are exported in list order. Import adds them in the same order, so their seqs come
        // back as 0..n-1.
        final StepConfig [] stepConfigs = jobConfig.getStepConfigArray(); 
        for (final StepConfig stepConfig : stepConfigs) {
            stepConfigsElement.appendChild(exportXML(stepConfig, "step-config", context));
        }

        element.appendChild(stepConfigsElement);

        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object doImport(final Element element, final XMLImportContext context) {
        final Long id = getPersistentId(element);
        getPersistentVersion(element);

        GenericJobConfig jobConfig = null;

        try {
            final Element projectHandleElement = DOMUtils.getFirstChild(element, "project-handle");
            
            // Is this a library job config?
            boolean isLibrary = (projectHandleElement == null);
            
            // get job config name
            final String name = DOMUtils.getFirstChildText(element, "name");
            
            
            // Reuse an existing library job config with the same name.
            if (isLibrary) {
                // An existing library config with the same name is reused as is. The old id is
                // mapped to it and it is returned without applying the name, description or steps
                // from the XML.
                JobConfig existingJobConfig = JobConfigFactory.getInstance().restoreLibraryForName(name);
                if (existingJobConfig != null) {
                    jobConfig = GenericJobConfigFactory.getInstance().restore(existingJobConfig.getId());
                }
                if (jobConfig != null) {
                    final Handle newjobConfigHandle = new Handle(jobConfig);
                    final Handle oldjobConfigHandle = new Handle(GenericJobConfig.class, id);
                    // Later references to the old id in this import resolve to the reused config.
                    context.mapHandle(oldjobConfigHandle, newjobConfigHandle);
                    context.mapPersistent(oldjobConfigHandle, jobConfig);
                    return jobConfig;
                }
            }
            
            // if job doesn't already exist, create new one.
            if (jobConfig == null) {
                if (isLibrary) {
                    // Good job config not found.  This is a create.
                    jobConfig = new GenericJobConfig(true);
                    final Handle newHandle = new Handle(jobConfig);
                    final Handle oldHandle = new Handle(GenericJobConfig.class, id);
                    context.mapHandle(oldHandle, newHandle);
                    context.mapPersistent(oldHandle, jobConfig);
                }
                else {
                    // Project job config.  This is a create.
                    jobConfig = new GenericJobConfig(true);
                    // The project must already be known to the context from this import, or the
                    // lookup gives no project.
                    jobConfig.setProject((Project) context.lookupPersistent(readHandle(projectHandleElement)));

                    final Handle newHandle = new Handle(jobConfig);
                    final Handle oldHandle = new Handle(GenericJobConfig.class, id);
                    context.mapHandle(oldHandle, newHandle);
                    context.mapPersistent(oldHandle, jobConfig);
                }
            }

            // Only configs created above reach this point, so they are always new here.
            if (jobConfig.isNew()) {
                jobConfig.setName(name);

                // set description.
                jobConfig.setDescription(DOMUtils.getFirstChildText(element, "description"));  

                // import step configs.
                final Element stepConfigsElement = DOMUtils.getFirstChild(element, "step-configs");  
                final Element[] stepConfigElements = DOMUtils.getChildElementArray(stepConfigsElement, "step-config");
                for (final Element stepConfigElement : stepConfigElements) {
                    jobConfig.addStep((StepConfig) importXML(stepConfigElement, context));
                }

                if (isLibrary) {
                    // import the life cycle model
                    Element lifeCycleModelElement = DOMUtils.getFirstChild(element, "life-cycle-model");
                    if (lifeCycleModelElement != null) {
                        // resolve lifecycle model
                        Handle oldHandle = readHandle(lifeCycleModelElement);
                        Handle newHandle = context.lookupHandle(oldHandle);
                        // The model is set only if it was imported earlier in the same context.
                        // Otherwise the config keeps no model.
                        if (newHandle != null) {
                            jobConfig.setLifeCycleModel((LifeCycleModel) newHandle.dereference());
                        }
                    }
                    
                    // import the source config type
                    String sourceConfigType = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, "source-config-type"));
                    if (sourceConfigType != null) {
                        // The class name comes straight from the XML. An unknown name throws
                        // ClassNotFoundException, caught below, and the import fails.
                        jobConfig.setSourceConfigType((Class) Class.forName(sourceConfigType));
                    }
                }
                
                // tell the job config to save itself.
                jobConfig.store();
            }
        } 
        catch (final ClassNotFoundException e) {
            // Failures abort the import. No partly built config is returned.
            throw new RuntimeException(e);
        }
        catch (final PersistenceException pe) {
            throw new RuntimeException(pe);
        }
        return jobConfig;


    }

}
