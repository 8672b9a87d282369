/*
 * Converts domain objects to and from XML. Each object or element is handed to a per-class handler
 * found by a naming convention, and that handler builds or reads the element. Export creates a new
 * DOM document whose export root records the date, user and version, and handlers recurse through
 * a shared export context so nested objects land in the same document. Import first rewrites
 * documents from older versions into the current layout, then runs a fixed list of document
 * upgraders, then imports each top-level element in document order into a shared import context.
 * The protected helpers give every handler one format for class, id and version attributes, text
 * and encrypted text, handle references and arrays, so what a create method writes, the matching
 * read method reads back.
 */
package com.torrotix.anthill3.domain.xml;

import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.anthill3.domain.workflow.JobIterationPlan;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.anthill3.main.AnthillVersion;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XMLImporterExporter is the base class for objects that implement the
 * export/import interface for a specific domain class.
 */
public abstract class XMLImporterExporter {
    /**
     * Shared by all handlers; here it logs the import header and any failure that stops an import.
     */
    private static final Logger log = Logger.getLogger(XMLImporterExporter.class);
    
    /**
     * Return the object responsible for importing/exporting the
     * specified object.
     * 
     * @param obj
     * @return The XMLImporterExporter to use for this object.
     */
    public static XMLImporterExporter getImporterExporter(Object obj) {
        // A null object gets a dedicated null handler instead of a class lookup, so nested exports
        // can pass null values through exportXML without checking first.
        XMLImporterExporter importerExporter = null;

        if (obj != null) {
            // The lookup uses the runtime class, so a subclass instance can get a more specific
            // handler than its declared type.
            importerExporter = XMLImporterExporter.getImporterExporter(obj.getClass());
        }
        else {
            importerExporter = new NullXMLImporterExporter();
        }
        
        return importerExporter;
    }
    
    /**
     * Finds the handler by appending "XMLImporterExporter" to the fully qualified class name and,
     * when no such class exists, retrying with each superclass in turn. For example, a target
     * a.Foo that extends a.Bar tries a.FooXMLImporterExporter, then a.BarXMLImporterExporter, and
     * continues up through java.lang.Object. A new handler instance is created on every call, so a
     * handler keeps no state from one lookup to the next.
     */
    public static XMLImporterExporter getImporterExporter(Class<?> targetClass) {
        XMLImporterExporter importerExporter = null;
        
        Class<?> currentTargetClass = targetClass;
        try {
            // The loop ends when a handler is created or when getSuperclass returns null after
            // Object. Interfaces are never searched, and for an interface target the search stops
            // after the first try.
            while (currentTargetClass != null && importerExporter == null) {
                String importerExporterClassName = currentTargetClass.getName() + "XMLImporterExporter";
                // A null result means "no such class", which moves the search up one level instead
                // of failing.
                Class<?> importerExporterClass = classForName(importerExporterClassName);
                if (importerExporterClass != null) {
                    // newInstance needs a public no-argument constructor on the handler class. If
                    // the found class is not a subclass of this one, the cast throws a
                    // ClassCastException, which passes through the first catch unchanged.
                    importerExporter = (XMLImporterExporter) importerExporterClass.newInstance();
                }
                else {
                    currentTargetClass = currentTargetClass.getSuperclass();
                }
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions are rethrown as they are, so the generic wrapper below does not
            // hide their type or message.
            throw e;
        }
        catch ( Exception e) {
            // Checked reflection failures, such as InstantiationException or
            // IllegalAccessException, become an unchecked exception that names the target class.
            throw new RuntimeException("XMLImporterExporter for " + targetClass
                                            + " could not be created");
        }
        // Reached with null only when no class in the superclass chain had a matching handler
        // class.
        if (importerExporter == null) {
            throw new RuntimeException("No XMLImporterExporter found for " + targetClass);
        }
        
        return importerExporter;
    }
    
    /**
     * Returns null instead of throwing when the class is absent, which is what lets the superclass
     * walk treat a missing name as "try the parent". Only ClassNotFoundException is absorbed;
     * linkage and initializer errors still propagate.
     */
    protected static Class<?> classForName(String className) {
        Class<?> classForName = null;
        
        try {
            classForName = Class.forName(className);
        }
        catch (ClassNotFoundException ignore) {
            //  Ignore
        }
        
        return classForName;
    }
    
    /**
     * Exports an object to an XML document.
     * 
     * @param obj
     * @param name
     * @return A document with an export root element.
     */
    public static Document exportXML(Object obj, String name) throws ParserConfigurationException {
        
        // build document
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Every element built during this export comes from this one document through the context,
        // because a DOM node can only be appended within the document that created it unless it is
        // imported or adopted.
        Document doc = builder.newDocument();
        
        // build context
        XMLExportContext context = new XMLExportContext(doc);
        
        // build root element
        Element exportElement = doc.createElement("export");
        
        // set attributes
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // The date is local time in month/day/year order with a 24-hour clock. Import only logs
        // it, so changing the pattern does not break parsing here.
        exportElement.setAttribute("date", df.format(new Date()));
        // Requires a current unit of work with a user attached. The name is written for
        // information only and is only logged on import.
        exportElement.setAttribute("user", UnitOfWork.getCurrent().getUser().getName());
        // On import this value goes to XMLImportExporterVersion.valueOf, so it must name a
        // constant there or the import fails before any object is read.
        exportElement.setAttribute("version", AnthillVersion.getInstance().getVersion());
        
        // add exportElement to document
        doc.appendChild(exportElement);
        
        // do export
        XMLImporterExporter.getImporterExporter(obj);

        // The three-argument overload looks up the handler for the object's runtime class. The
        // element it returns becomes the only child of the export root.
        Element element = XMLImporterExporter.exportXML(obj, name, context);

        // append element to export root element
        exportElement.appendChild(element);
        
        return doc;
    }
    
    /**
     * Calls the appropriate exporter for the object and returns the exported
     * element.
     * 
     * @param obj
     * @param name
     * @param context
     * @return 
     */
    protected static Element exportXML(Object obj, String name, XMLExportContext context) {
        // This is the shared dispatch for top-level and nested exports; handlers reach it directly
        // or through createArrayElement, so each child object gets the handler for its own runtime
        // class.
        XMLImporterExporter exporter = getImporterExporter(obj);
        // doExport returns the element without attaching it; the caller decides where it goes, as
        // exportXML(Object, String) and createArrayElement do.
        return exporter.doExport(obj, name, context);
    }
    
    /**
     * Takes an document containing exported objects and imports them.
     * Returns the import context holding the root objects imported
     * from the export elements in the parameter doc.
     * 
     * @param doc
     * @return
     */
    public static XMLImportContext importXML(Document doc) throws DOMException,
            ParserConfigurationException, ClassNotFoundException {
        // Collects both the imported root objects and any warning or error messages. It is
        // returned even when the import stops part way.
        XMLImportContext context = new XMLImportContext();
        
        // Get the root
        Element exportElement = doc.getDocumentElement();
            
        // Report
        String date = exportElement.getAttribute("date");
        String user = exportElement.getAttribute("user");
        String version = exportElement.getAttribute("version");
        // None of these header values is checked except version, which drives the upgrades below.
        log.info("Importing content by " + user + " exported on " + date + " using version " + version);
        
        // Versions are compared by ordinal, so the constants must stay declared from oldest to
        // newest for the checks below to select the right documents.
        XMLImportExporterVersion ver = XMLImportExporterVersion.valueOf(version);
        
        //  If exported from a version less than 3.4
        if (ver.ordinal() < XMLImportExporterVersion.VER3_4.ordinal()) {
            //  Move the LCM contents over to a life-cycle-model
            Element lcmElement = doc.createElement("life-cycle-model");
            // The new wrapper gets the same class, id and version attributes that
            // createPersistentElement writes, so the life-cycle model handler can read it with
            // getPersistentId and getPersistentVersion. Its id is Integer.MIN_VALUE and its
            // version is 0.
            lcmElement.setAttribute("class", LifeCycleModel.class.getName());
            lcmElement.setAttribute("id", String.valueOf(Integer.MIN_VALUE));
            lcmElement.setAttribute("version", String.valueOf(0));
            
            // appendChild moves a node, so each group found here leaves the export root and
            // becomes a child of the wrapper. Only the first element with each name is moved; any
            // later duplicates stay at the top level.
            Element asgElement = DOMUtils.getFirstChild(exportElement, "artifact-set-group");
            if (asgElement != null) {
                lcmElement.appendChild(asgElement);
            }
            
            Element ssgElement = DOMUtils.getFirstChild(exportElement, "stamp-style-group");
            if (ssgElement != null) {
                lcmElement.appendChild(ssgElement);
            }
            
            Element sgElement = DOMUtils.getFirstChild(exportElement, "status-group");
            if (sgElement != null) {
                lcmElement.appendChild(sgElement);
            }
            
            Element ccElement = DOMUtils.getFirstChild(exportElement, "cleanup-config");
            if (ccElement != null) {
                lcmElement.appendChild(ccElement);
            }
            
            // The wrapper is added only if at least one group was found. It goes in as the first
            // child because the import loop below walks the root's children in order, so the model
            // is imported before every other top-level element.
            if (lcmElement.hasChildNodes()) {
                exportElement.insertBefore(lcmElement, exportElement.getFirstChild());
            }
        }

        // This pass copies per-job settings from each job config onto the job-config entries
        // inside workflow definitions that carry the same id. The values are first collected by
        // id, then copied onto those entries.
        if (ver.ordinal() < XMLImportExporterVersion.VER3_6.ordinal()) {
            //  Find all job configs
            //agent quantity and agent filters
            Map<String, Integer> jobId2agentQuantity = new HashMap<String, Integer>();
            // Every map is keyed by the job config's id attribute. A job with no value for a
            // setting has no entry, and the copy loop treats that as nothing to copy.
            Map<String, Element> jobId2agentFilter = new HashMap<String, Element>();
            
            
            Map<String, Element> jobId2workDirScript = new HashMap<String, Element>();
            
            Map<String, Boolean> jobId2useSourceWorkDir = new HashMap<String, Boolean>();
            
            // Job configs are gathered from directly under the export root and from each project's
            // job-configs container; no other nesting depth is searched.
            List<Element> jobConfigElementList = new ArrayList<Element>();
            
            //  Project and top level job configs
            Collections.addAll(jobConfigElementList, DOMUtils.getChildElementArray(exportElement, "job-config"));
            for (Element projectElement : DOMUtils.getChildElementArray(exportElement, "project")) {
                for (Element jobConfigsElement : DOMUtils.getChildElementArray(projectElement, "job-configs")) {
                    Collections.addAll(jobConfigElementList, DOMUtils.getChildElementArray(jobConfigsElement, "job-config"));
                }
            }
             
            
            for (Element jobConfigElement : jobConfigElementList) {
                //  Stash out agent quantity values
                String jobConfigId = DOMUtils.getAttribute(jobConfigElement, "id");
                Integer agentQuantity = Integer.valueOf(DOMUtils.getFirstChildText(jobConfigElement, "agent-quantity"));
                //  Stash out agent filter
                Element agentFilterElement = DOMUtils.getFirstChild(jobConfigElement, "agent-filter");
                
                //  Stash out work dir value
                Element workDirScriptElement = null;
                
                // Only the first step config that matches either check decides the outcome. A
                // set-work-dir step stores its work-dir-script, a listed source step sets the
                // flag, and the loop stops at whichever comes first. For example, steps in the
                // order [populate, set-work-dir] only set the flag.
                boolean useSourceWorkDirScript = false;
                Element stepConfigsElement = DOMUtils.getFirstChild(jobConfigElement, "step-configs");
                for (Element stepConfigElement : DOMUtils.getChildElementArray(stepConfigsElement, "step-config")) {
                    String stepConfigClassName = DOMUtils.getAttribute(stepConfigElement, "class");
                    if ("com.torrotix.anthill3.domain.workdir.SetWorkDirStepConfig".equals(stepConfigClassName)) {
                        workDirScriptElement = DOMUtils.getFirstChild(stepConfigElement, "work-dir-script");
                        break;
                    }
                    
                    // The listed class names are the workspace populate, cleanup, lock and
                    // client-setup steps of the various source control integrations. A job whose
                    // first matching step is one of them is marked to use the source step's work
                    // directory.
                    if ("com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevCleanupConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview.ClearCaseLockStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.clearcase.base.snapshot.CCBaseSnapshotPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicLockStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic.CCUcmDynamicUnlockStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview.ClearCasePopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.cvs.CvsCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.cvs.CvsPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.dimensions.DimensionsCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.dimensions.DimensionsPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.file.FilePopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.harvest.HarvestCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.harvest.HarvestPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.integrity.IntegrityCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.integrity.IntegrityLockStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.integrity.IntegrityPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.mercurial.MercurialCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.mercurial.MercurialPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.perforce.PerforceCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.perforce.PerforceCreateClientspecStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.perforce.PerforceGetClientInfoStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.pvcs.PVCSCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.pvcs.PVCSPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.starteam.StarTeamCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.starteam.StarTeamPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.svn.SvnCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.svn.SvnPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.synergy.SynergyCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.synergy.SynergyPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.tfs.TfsPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.vault.VaultCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.vault.VaultPopulateWorkspaceStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.vss.VssCleanupStepConfig".equals(stepConfigClassName)
                        || "com.torrotix.anthill3.domain.source.vss.VssPopulateWorkspaceStepConfig".equals(stepConfigClassName)) {
                        useSourceWorkDirScript = true;
                        break;
                    }
                }
                
                //  Stash out the collected values
                if (agentQuantity != null) {
                    jobId2agentQuantity.put(jobConfigId, agentQuantity);
                }
                if (agentFilterElement != null) {
                    jobId2agentFilter.put(jobConfigId, agentFilterElement);
                }
                if (workDirScriptElement != null) {
                    jobId2workDirScript.put(jobConfigId, workDirScriptElement);
                }
                if (useSourceWorkDirScript) {
                    jobId2useSourceWorkDir.put(jobConfigId, Boolean.TRUE);
                }
            }
            
            // Workflow definitions are gathered from under the export root and from project,
            // workflows, workflow nesting, mirroring the job config search above.
            List<Element> workflowDefElementList = new ArrayList<Element>();
            
            //  Top level and project workflow definitions
            Collections.addAll(workflowDefElementList, DOMUtils.getChildElementArray(exportElement, "workflow-def"));
            for (Element projectElement : DOMUtils.getChildElementArray(exportElement, "project")) {
                for (Element workflowsElement : DOMUtils.getChildElementArray(projectElement, "workflows")) {
                    for (Element workflowElement : DOMUtils.getChildElementArray(workflowsElement, "workflow")) {
                        Collections.addAll(workflowDefElementList, DOMUtils.getChildElementArray(workflowElement, "workflow-def"));
                    }
                }
            }
            
            for (Element workflowDefElement : workflowDefElementList) {
                for (Element wdJobConfigsElement : DOMUtils.getChildElementArray(workflowDefElement, "job-configs")) {
                    for (Element wdJobConfigElement : DOMUtils.getChildElementArray(wdJobConfigsElement, "job-config")) {
                        // The id links this workflow job-config entry back to the job config
                        // collected earlier. An id with no entry in a map receives nothing from
                        // that map.
                        String jobConfigId = DOMUtils.getAttribute(wdJobConfigElement, "id");
                        //  Add agent filter if it exists
                        if (jobId2agentFilter.containsKey(jobConfigId)) {
                            Element agentFilterElement = jobId2agentFilter.get(jobConfigId);
                            
                            //  Make a clone of the agent filter element to append in wdJobConfigElement
                            Element clone = (Element) agentFilterElement.cloneNode(true);
                            
                            // A deep clone is appended because one job config can be referenced
                            // from several workflow definitions. Appending the original node would
                            // move it out of the job config and leave it only under the last
                            // reference processed.
                            wdJobConfigElement.appendChild(clone);
                        }
                        //  check for work dir script
                        if (jobId2workDirScript.containsKey(jobConfigId)) {
                            Element workDirScriptElement = jobId2workDirScript.get(jobConfigId);
                            
                            //  Make a clone of the work dir script element to append in wdJobConfigElement
                            Element clone = (Element) workDirScriptElement.cloneNode(true);
                            
                            wdJobConfigElement.appendChild(clone);
                        }
                        //  check for use source work dir script
                        else if (jobId2useSourceWorkDir.containsKey(jobConfigId)) {
                            // Reached only when no work-dir-script was stored, so an explicit
                            // script takes precedence over the source-work-dir flag.
                            wdJobConfigElement.appendChild(XMLImporterExporter.createTextElement(doc, "use-source-work-dir", "true"));
                        }
                        
                        Integer agentQuantity = jobId2agentQuantity.get(jobConfigId);
                        // Quantities above 1, or exactly -1, become a parallel iteration plan; 0
                        // and 1 add nothing. For example, 3 gives iterations 3, is-parallel true,
                        // max-parallel 3 and unique-agents true, while -1 writes -1 into both
                        // counts.
                        if (agentQuantity != null && (agentQuantity > 1 || agentQuantity == -1)) {
                            Element iterationPlanElement = DOMUtils.getFirstChild(wdJobConfigElement, "iteration-plan");
                            // An iteration plan already present on the reference is kept unchanged
                            // and only a warning is recorded, so the agent quantity is not applied
                            // to that reference.
                            if (iterationPlanElement == null) {
                                //  Add a new element
                                iterationPlanElement = doc.createElement("iteration-plan");
                                // The class and version attributes follow the createClassElement
                                // layout, so the plan's handler can be found and read on import;
                                // the version written is 1.
                                iterationPlanElement.setAttribute("class", JobIterationPlan.class.getName());
                                iterationPlanElement.setAttribute("version", "1");
                                
                                wdJobConfigElement.appendChild(iterationPlanElement);
                                
                                //  add children
                                //iterations
                                iterationPlanElement.appendChild(XMLImporterExporter.createTextElement(doc, "iterations", String.valueOf(agentQuantity)));
                                //is-parallel
                                iterationPlanElement.appendChild(XMLImporterExporter.createTextElement(doc, "is-parallel", "true"));
                                //max-parallel
                                iterationPlanElement.appendChild(XMLImporterExporter.createTextElement(doc, "max-parallel", String.valueOf(agentQuantity)));
                                //unique
                                iterationPlanElement.appendChild(XMLImporterExporter.createTextElement(doc, "unique-agents", "true"));
                            }
                            else {
                                //  Warn that you can't have both iteration-plan and an iterative agent filter
                                context.addProcessResult("Found a job config using a iterative agent filter with a"
                                        + " job iteration on a workflow definition."
                                        + " These are not compatable configurations,"
                                        + " using the iteration plan configuration.",
                                    Severity.WARN);
                            }
                        }
                    }
                }
            }
        }
        
        // These upgraders run on every import, after the version-specific rewrites above and in
        // the order listed. Each receives the whole document before any object is read from it.
        List<XMLImporterExporterDocumentUpgrader> upgraders = new ArrayList<XMLImporterExporterDocumentUpgrader>();
        Collections.addAll(upgraders, new XMLImporterExporterDocumentUpgrader[]{
                new XMLImporterExporter38PropertyEnviornmentUpgrade(),
                new XMLImporterExporter38RunScriptStepUpgrade(),
                new XMLImporterExporter385SvnPopulateWorkspaceStepUpgrade()
        });
                
        for (XMLImporterExporterDocumentUpgrader upgrader : upgraders) {
            upgrader.upgradeDocument(doc);
        }

        // import objects
        try {
            NodeList exportList = exportElement.getChildNodes();
            
            for (int i = 0; i < exportList.getLength(); i++) {
                // Text, whitespace and comment nodes between top-level elements are skipped; only
                // elements are imported.
                if (exportList.item(i) instanceof Element) {
                    Element element = (Element) exportList.item(i);
                    // Each top-level element adds one entry to the context, in document order, so
                    // earlier elements such as the inserted life-cycle model are imported first.
                    context.addImportedObject(importXML(element, context));
                }
            }
        }
        catch (Exception e) {
            // Any failure ends the loop. Objects imported before it stay in the context, the
            // remaining elements are not imported, and the error is recorded in the context
            // instead of being thrown to the caller.
            log.error(e.getMessage(), e);
            context.addProcessResult(e.getMessage(), Severity.ERROR, e);
        }
        
        return context;
    }
    
    /**
     * Calls the appropriate importer for the element and returns the imported
     * object.
     * 
     * @param element
     * @param context
     * @return
     */
    protected static Object importXML(Element element, XMLImportContext context) throws ClassNotFoundException {
        // The class attribute written by createPersistentElement, createPersistentDependentElement
        // or createClassElement selects the handler, and the lookup then walks superclasses
        // exactly as it does on export.
        String className = element.getAttribute("class");
        try {
            Class<?> targetClass = Class.forName(className);
            XMLImporterExporter importer = XMLImporterExporter.getImporterExporter(targetClass);
            // Handlers can call this same method for child elements that carry their own class
            // attribute, so nested objects are dispatched the same way as roots.
            return importer.doImport(element, context);
        }
        catch (ClassNotFoundException e) {
            // The new exception names both the missing class and the element, so the message
            // recorded by importXML(Document) points at the failing entry. The original exception
            // is logged, not chained.
            String s = "Class Not Found: '" + className + "' in element: '" + element.getNodeName() + "'";
            log.error(s + ": " + e.getMessage());
            throw new ClassNotFoundException(s);
        }
    }


    
    /**
     * Implement this method to export the object and return an export element.
     * 
     * @param obj
     * @param name
     * @param context
     * @return An exported element.
     */
    public abstract Element doExport(Object obj, String name, XMLExportContext context);
    
    /**
     * Implement this method to import the exportElement.
     * 
     * @param exportElement 
     * @param context
     * @return The imported object
     */
    public abstract Object doImport(Element exportElement, XMLImportContext context);


    /**
     * A value containing "<" is stored as a CDATA section and any other value as a text node. A
     * null value yields an empty element with no children. For example, "a<b" becomes CDATA while
     * "a&b" becomes a plain text node.
     */
    protected static Element createTextElement(Document doc, String name, String value) {
        Element element = doc.createElement(name);
        if (value != null) {
            if (value.indexOf("<") >= 0) {
                element.appendChild(doc.createCDATASection(value));
            }
            else {
                element.appendChild(doc.createTextNode(value));
            }
        }
        return element;
    }
    
    /**
     * Writes the runtime class name, the persistent id and the handler's format version as
     * attributes. getPersistentClass, getPersistentId and getPersistentVersion read them back, and
     * readHandle accepts the same class and id pair.
     */
    protected Element createPersistentElement(Persistent persistent, XMLExportContext context, String name, int version) {
        Document doc = context.getDocument();
        
        Element element = doc.createElement(name);
        
        element.setAttribute("class", persistent.getClass().getName());
        element.setAttribute("id", String.valueOf(persistent.getId()));
        element.setAttribute("version", String.valueOf(version));
        
        return element;
    }
    
    /**
     * Same layout as the persistent form but with no id attribute, so getPersistentId and
     * readHandle have no id to read from these elements.
     */
    protected Element createPersistentDependentElement(PersistentDependent dependent, XMLExportContext context, String name, int version) {
        Document doc = context.getDocument();
        
        Element element = doc.createElement(name);
        element.setAttribute("class", dependent.getClass().getName());
        element.setAttribute("version", String.valueOf(version));
        
        return element;
    }
    
    /**
     * General form for any object: only the class and version attributes, with no id.
     */
    protected Element createClassElement(Object obj, XMLExportContext context, String name, int version) {
        Document doc = context.getDocument();
        
        Element element = doc.createElement(name);
        element.setAttribute("class", obj.getClass().getName());
        element.setAttribute("version", String.valueOf(version));
        return element;
    }
    
    protected Element createArrayElement(Object[] array, XMLExportContext context,
            String arrayName, String itemName) {
        // The array is wrapped as a fixed-size list view and passed to the list overload, so both
        // overloads produce identical XML.
        return createArrayElement(Arrays.asList(array), context,
                arrayName, itemName);
    }
    
    /**
     * @param list    objects to export
     * @param context the context of this export
     * @param arrayName
     * @param itemName
     * @return an element with the array under "itemName" children of the returned element
     */
    protected Element createArrayElement(List<?> list, XMLExportContext context,
            String arrayName, String itemName) {
        Document doc = context.getDocument();
        
        Element element = doc.createElement(arrayName);
        
        // Each item goes through the shared dispatch, so it gets the handler for its own runtime
        // class and appears as an itemName child in list order. It is marked as exported in the
        // context only after its element has been appended.
        for (Object object : list) {
            element.appendChild(exportXML(object, itemName, context));
            context.markAsExported(object);
        }
        
        return element;
    }
    
    protected Element createTextArrayElement(String[] array, XMLExportContext context,
            String arrayName, String itemName) {
        // The array is viewed as a list so both overloads share one loop and write the same XML.
        return createTextArrayElement(Arrays.asList(array), context,
                arrayName, itemName);
    }
    
    protected Element createTextArrayElement(List<String> list, XMLExportContext context,
            String arrayName, String itemName) {
        Document doc = context.getDocument();
        
        Element element = doc.createElement(arrayName);
        
        for (String string : list) {
            // A null string yields an empty item element, and a string containing "<" becomes
            // CDATA, by the rule in the static createTextElement.
            element.appendChild(createTextElement(context, itemName, string));
        }
        
        return element;
    }
    
    /**
     * Adds an element with the name and value to the parent.
     * 
     * @param parent
     * @param context
     * @param name
     * @param value
     */
    protected void appendChildTextElement(Element parent, XMLExportContext context,
            String name, String value) {
        // A null value still adds an element, just with no text, so a reader finds the child
        // present but empty.
        Element element = createTextElement(context, name, value);
        if (element != null) {
            parent.appendChild(element);
        }
    }

    /**
     * Creates an element with the name and, if it is not null,
     * the supplied value.
     * 
     * @param context
     * @param name
     * @param value
     */
    protected Element createTextElement(XMLExportContext context,
            String name, String value) {
        Document doc = context.getDocument();
        
        // Uses the context's document so the element can be appended anywhere in the export being
        // built.
        return XMLImporterExporter.createTextElement(doc, name, value);
    }

    /**
     * @param context
     * @param name
     * @param value
     * @return An element with the value
     */
    protected Element createTextElement(XMLExportContext context,
            String name, boolean value) {
        // Booleans are written as "true" or "false".
        return createTextElement(context, name, String.valueOf(value));
    }

    /**
     * @param context
     * @param name
     * @param value
     * @return An element with the value
     */
    protected Element createTextElement(XMLExportContext context,
            String name, long value) {
        // Longs are written in decimal, for example 42 as "42" and -1 as "-1".
        return createTextElement(context, name, String.valueOf(value));
    }

    /**
     * Pairs with readSecureText: the stored text is the encrypted form of the value, not the value
     * itself.
     */
    protected void appendSecureChildTextElement(Element parent, XMLExportContext context, String name, String value) throws Exception {
        Element element = createSecureTextElement(context, name, value);
        if (element != null) {
            parent.appendChild(element);
        }
    }
    
    protected Element createSecureTextElement(XMLExportContext context, String name,
            String value) throws Exception {
        // The encrypted result is then written through the plain text path, so it goes into a text
        // node or a CDATA section by the same "<" rule.
        String secureValue = CryptStringUtil.encrypt(value);

        return createTextElement(context, name, secureValue);
    }

    /**
     * Creates a Handle element for the persistent object.
     * 
     * @param context
     * @param name
     * @param persistent
     * @return
     */
    protected Element createHandleElement(XMLExportContext context,
            String name, Persistent persistent) {
        Document doc = context.getDocument();
        
        Element element = null;
        
        // A null persistent yields an empty element with no class or id attributes, which
        // readHandle reads back as null.
        if (persistent != null) {
            // A non-null persistent is wrapped in a Handle and written by the Handle overload, so
            // both overloads produce the same attributes.
            element = createHandleElement(context, name, new Handle(persistent));
        }
        else {
            element = doc.createElement(name);
        }
        
        return element;
    }
    
    /**
     * Creates a Handle element for the Handle object.
     * 
     * @param context
     * @param name
     * @param handle
     * @return
     */
    protected Element createHandleElement(XMLExportContext context,
            String name, Handle handle) {
        Document doc = context.getDocument();
        
        Element element = doc.createElement(name);
        
        if (handle != null) {
            // The class attribute holds the handle's target class name, not Handle itself, so
            // readHandle can rebuild a handle to the same object from the class name and id.
            element.setAttribute("class", handle.getTargetClass().getName());
            element.setAttribute("id", String.valueOf(handle.getId()));
        }
        
        return element;
    }

    /**
     * Creates an array element for the Handle objects.
     * 
     * @param context
     * @return
     */
    protected Element createHandleArrayElement(Handle[] array, XMLExportContext context,
                                               String arrayName,
                                               String itemName) {
        Document doc = context.getDocument();
        
        Element element = doc.createElement(arrayName);
        
        // Each handle becomes one itemName child, in array order. A null entry becomes an empty
        // child, which readHandleArray returns as null in the same position.
        for (Handle handle : array) {
            element.appendChild(createHandleElement(context, itemName, handle));
        }
        
        return element;
    }
    
    /**
     * Creates an array element for the Handle objects.
     * 
     * @param context
     * @return
     */
    protected Element createHandleArrayElement(Persistent[] array, XMLExportContext context,
                                               String arrayName,
                                               String itemName) {
        Document doc = context.getDocument();
        
        Element element = doc.createElement(arrayName);
        
        // Same layout as the Handle array form: null entries become empty children that read back
        // as null.
        for (Persistent persistent : array) {
            element.appendChild(createHandleElement(context, itemName, persistent));
        }
        
        return element;
    }
    
    /**
     * @param element
     * @return The associated persistent object class from the element.
     */
    protected String getPersistentClass(Element element) {
        return element.getAttribute("class");
    }
    
    /**
     * Returns the persistent object id from the element.
     * 
     * @param element
     * @return
     */
    protected Long getPersistentId(Element element) {
        // Parses the id attribute written by createPersistentElement; a missing or non-numeric id
        // throws NumberFormatException.
        return Long.valueOf(element.getAttribute("id"));
    }

    /**
     * Returns the persistent object version from the element.
     * 
     * @param element
     * @return
     */
    protected int getPersistentVersion(Element element) {
        // Parses the version attribute written by the create methods; a missing or non-integer
        // value throws NumberFormatException.
        return Integer.parseInt(element.getAttribute("version"));
    }
    
    /**
     * Returns a the text of the child and decrypts it.
     * 
     * @param element
     * @return
     * @throws Exception 
     */
    protected String readSecureText(Element element) throws Exception {
        String text = DOMUtils.getChildText(element);
        // Text that StringUtil.isEmpty accepts is returned without decryption; any other text must
        // have been produced by CryptStringUtil.encrypt, as createSecureTextElement does.
        if (!StringUtil.isEmpty(text)) {
            text = CryptStringUtil.decrypt(text);
        }
        
        return text;
    }
    
    /**
     * Get a handle for the element.
     * 
     * @param element
     * @return
     */
    protected Handle readHandle(Element element) throws ClassNotFoundException {
        Handle handle = null;
        
        String className = element.getAttribute("class");
        String idStr = element.getAttribute("id");
        
        // Both attributes must be present and non-empty for a handle to be built; otherwise the
        // method returns null, which matches the empty element written for a null reference.
        if (className != null && className.length() > 0
                && idStr != null && idStr.length() > 0) {
            // Long.valueOf throws NumberFormatException if the id attribute is not a number.
            handle = new Handle(className, Long.valueOf(idStr));
        }
        
        return handle;
    }
    
    /**
     * Gets a handle from a child handle element.
     * 
     * @param element
     * @param handleElementName
     * @return
     */
    protected Handle readChildHandle(Element element,
            String handleElementName) throws ClassNotFoundException {
        // get the handle element
        Element handleElem = DOMUtils.getFirstChild(element, handleElementName);
        // Returns null both when the child element is absent and when it is an empty handle
        // element.
        if (handleElem != null) {
            // read and return the handle
            return readHandle(handleElem);
        }
        
        return null;
    }
    
    /**
     * @param element
     * @param elementName 
     * @return An array of Handle objects from the array element
     */
    protected Handle[] readHandleArray(Element element, String elementName) throws ClassNotFoundException {
        Handle[] handleArray = null;
        
        Element[] childElements = null;
        childElements = DOMUtils.getChildElementArray(element, elementName);
        
        // The result has one slot per matching child element, in document order, so positions line
        // up with those written by createHandleArrayElement.
        handleArray = new Handle[childElements.length];
        for (int i = 0; i < childElements.length; ++i) {
            handleArray[i] = readHandle(childElements[i]);
        }
        
        return handleArray;
    }
    
    /**
     * @param element
     * @param elementName 
     * @return An array of text from the array element
     */
    protected String[] readTextArray(Element element, String elementName) {
        String[] textArray = null;
        Element[] childElements = null;
        childElements = DOMUtils.getChildElementArray(element, elementName);
        // Each slot holds the child text of one matching element, in document order;
        // createTextArrayElement writes the matching layout.
        textArray = new String[childElements.length];
        for (int i = 0; i < childElements.length; ++i) {
            textArray[i] = DOMUtils.getChildText(childElements[i]);
        }
        return textArray;
    }
    
    /**
     * @param element
     * @param elementName 
     * @return A list of text from the array element
     */
    protected List<String> readTextList(Element element, String elementName) {
        // The array is copied into an ArrayList because Arrays.asList returns a fixed-size view,
        // so callers can add or remove entries.
        return new ArrayList<String>(Arrays.asList(readTextArray(element, elementName)));
    }
}
