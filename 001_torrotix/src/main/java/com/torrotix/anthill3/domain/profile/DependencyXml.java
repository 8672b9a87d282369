package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Converts the build-profile dependencies of a workflow or project to XML and back. Projects,
 * workflows, codestation projects and artifact sets are written by name and turned back into ids
 * on import through the current unit of work. Build conditions and statuses are written as numeric
 * ids.
 */
public class DependencyXml {
    
    /**
     * These fields are written through persistence metadata rather than through the classes' own
     * accessors.
     */
    private static final FieldMetaData BUILD_PROFILE_DEPENDENCY_LIST_FMD = ClassMetaData
        .get(BuildProfile.class).getFieldMetaData("dependencyList");
    private static final FieldMetaData BUILD_CONDITION_FMD = ClassMetaData
        .get(Dependency.class).getFieldMetaData("buildCondition");
    private static final DependencyFactory DEPENDENCY_FACTORY = DependencyFactory.getInstance();
    
    private static final String DEP_ROOT_ELEMENT = "dependencies";
    private static final String DEP_ELEMENT = "dependency";
    
    private static final String DEP_ROOT_BUILD_PROFILE = "root_workflow";
    private static final String DEP_PROJECT_ELEMENT = "project";
    private static final String DEP_WORKFLOW_ELEMENT = "workflow";
    private static final String DEP_CODESTATION_PROJECT_ELEMENT = "codestation-project";
    private static final String DEP_BUILD_CONDITION = "buildCondition";
    private static final String DEP_STATUS_ELEMENT = "status";
    private static final String DEP_STAMP_ELEMENT = "stamp";
    private static final String DEP_LABEL_ELEMENT = "label";
    private static final String DEP_CONFIGS_ELEMENT = "configs";
    private static final String DEP_CONFIG_ELEMENT = "config";
    private static final String DEP_CONFIG_NAME_ELEMENT = "config-name";
    private static final String DEP_CONFIG_DIR_ELEMENT = "config-dir";
    private static final String DEP_TRANSITIVE_ELEMENT = "config-transitives";
    private static final String DEP_USE_EXISTING_ON_FAIL_ELEMENT = "use-existing-on-fail";
    private static final String DEP_ALWAYS_FORCE_ELEMENT = "always-force";
    private static final String DEP_CASCADE_FORCE_ELEMENT = "cascade-force";
    private static final String DEP_USE_STAMP_ON_PUSH_ELEMENT = "use-stamp-on-push";
    private static final String DEP_IGNORE_IF_NOT_FOUND_ELEMENT = "ignore-if-not-found";
    

    /**
     * Writes the dependencies of a single workflow. If the workflow has no build profile, or the
     * profile has no dependencies, the result is just an empty dependencies root, not an error.
     */
    public String exportDependencies(Workflow workflow) throws Exception {
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        
        Element rootElement = doc.createElement(DEP_ROOT_ELEMENT);
        doc.appendChild(rootElement);
        
        BuildProfile buildProfile = workflow.getBuildProfile();
        if (buildProfile != null) {
            Dependency[] firstDependencies = 
                    DEPENDENCY_FACTORY.restoreAllForProfile(buildProfile);
        
            // A root_workflow entry is only written for a profile that has dependencies. Its
            // workflow and project children are what lookupBuildProfileId reads back on import.
            if (firstDependencies.length > 0) {
                Element starterElement = doc.createElement(DEP_ROOT_BUILD_PROFILE);
                Element element = doc.createElement(DEP_WORKFLOW_ELEMENT);
                element.appendChild(doc.createTextNode(buildProfile.getName()));
                starterElement.appendChild(element);
                element = doc.createElement(DEP_PROJECT_ELEMENT);
                element.appendChild(doc.createTextNode(buildProfile.getProject().getName()));
                starterElement.appendChild(element);
                rootElement.appendChild(starterElement);
                // Only the direct dependencies of the profile are written. A dependency's own
                // dependencies are not followed.
                appendDependencyElement(doc, starterElement, firstDependencies);
            }
        }
        
        return DOMUtils.documentToString(doc, true);
    }

    /**
     * Uses the same layout as the workflow export, with one root_workflow entry for each workflow
     * in the project whose build profile has dependencies.
     */
    public String exportDependencies(Project project) throws Exception {
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        
        Element rootElement = doc.createElement(DEP_ROOT_ELEMENT);
        doc.appendChild(rootElement);
        
        Workflow[] workflowArray = project.getWorkflowArray();
        for (Workflow workflow : workflowArray) {
            BuildProfile buildProfile = workflow.getBuildProfile();
            if (buildProfile != null) {
                Dependency[] firstDependencies = 
                        DEPENDENCY_FACTORY.restoreAllForProfile(buildProfile);
            
                if (firstDependencies.length > 0) {
                    Element starterElement = doc.createElement(DEP_ROOT_BUILD_PROFILE);
                    Element element = doc.createElement(DEP_WORKFLOW_ELEMENT);
                    element.appendChild(doc.createTextNode(buildProfile.getName()));
                    starterElement.appendChild(element);
                    element = doc.createElement(DEP_PROJECT_ELEMENT);
                    element.appendChild(doc.createTextNode(buildProfile.getProject().getName()));
                    starterElement.appendChild(element);
                    rootElement.appendChild(starterElement);
                    appendDependencyElement(doc, starterElement, firstDependencies);
                }
            }
        }
        
        // Convert an Document DOM to a String
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult stream = new StreamResult(writer);
        
        // Serialised with a JAXP transformer with indentation turned on.
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT,"yes");
        transformer.transform(domSource, stream);
        
        return writer.toString();
    }
    
    /**
     * Appends one dependency element per entry, in array order. An empty array adds nothing.
     */
    private void appendDependencyElement(Document doc, Element parentElement, Dependency[] dependencies) {
        if (dependencies.length > 0) {
            for (Dependency dependency : dependencies) {
                Element element = createDependencyElement(doc, dependency);
                parentElement.appendChild(element);
            }
        }
    }
    
    /**
     * An Anthill dependency is written as project and workflow names, and any other dependency as
     * a codestation-project name. On import, lookupProjectHandle chooses the branch by whether
     * codestation-project is present, so the two forms must stay exclusive.
     */
    private Element createDependencyElement(Document doc, Dependency dependency) {
        Element dependencyElement = doc.createElement(DEP_ELEMENT);
        
        CodestationCompatableProject dependProj = dependency.getDependency();
        if (dependProj instanceof AnthillProject) {
            BuildProfile buildProfile = ((AnthillProject)dependency.getDependency()).getBuildProfile();
            Element projectElement = doc.createElement(DEP_PROJECT_ELEMENT);
            projectElement.appendChild(doc.createTextNode(buildProfile.getProject().getName()));
            dependencyElement.appendChild(projectElement);
            Element bpElement = doc.createElement(DEP_WORKFLOW_ELEMENT);
            bpElement.appendChild(doc.createTextNode(buildProfile.getName()));
            dependencyElement.appendChild(bpElement);
        }
        else {
            Element cpElement = doc.createElement(DEP_CODESTATION_PROJECT_ELEMENT);
            cpElement.appendChild(doc.createTextNode(dependency.getDependency().getName()));
            dependencyElement.appendChild(cpElement);
        }
        
        Element buildConditionElement = doc.createElement(DEP_BUILD_CONDITION);
        // Always written, because getBuildCondition parses it back with Integer.valueOf and has no
        // fallback.
        buildConditionElement.appendChild(doc.createTextNode(Integer.toString(dependency.getBuildConditionId())));
        dependencyElement.appendChild(buildConditionElement);
        
        // Status is optional. Import only restores it when this element exists.
        if (dependency.getStatus() != null) {
            Element statusElement = doc.createElement(DEP_STATUS_ELEMENT);
            statusElement.appendChild(doc.createTextNode(String.valueOf(dependency.getStatus().getId())));
            dependencyElement.appendChild(statusElement);
        }
        
        String [] stampValues = dependency.getStampValues();
        if (stampValues != null) {
            for (String stampValue : stampValues) {
                Element stampValueElement = doc.createElement(DEP_STAMP_ELEMENT);
                stampValueElement.appendChild(doc.createTextNode(stampValue));
                dependencyElement.appendChild(stampValueElement);
            }
        }
        
        String [] labelValues = dependency.getLabelValues();
        if (labelValues != null) {
            for (String labelValue : labelValues) {
                Element labelValueElement = doc.createElement(DEP_LABEL_ELEMENT);
                labelValueElement.appendChild(doc.createTextNode(labelValue));
                dependencyElement.appendChild(labelValueElement);
            }
        }
        
        // The flags are written as "true" or "false" text, under the names the stored form uses.
        String[] flagNames = {DEP_USE_EXISTING_ON_FAIL_ELEMENT, DEP_ALWAYS_FORCE_ELEMENT,
                DEP_CASCADE_FORCE_ELEMENT, DEP_USE_STAMP_ON_PUSH_ELEMENT,
                DEP_IGNORE_IF_NOT_FOUND_ELEMENT};
        boolean[] flags = {dependency.isUsingExistingOnFail(), dependency.isAlwaysForce(),
                dependency.isCascadeForce(), dependency.isUsingStampOnPush(),
                dependency.isIgnoreIfNotFound()};
        for (int i = 0; i < flagNames.length; i++) {
            Element flagElement = doc.createElement(flagNames[i]);
            flagElement.appendChild(doc.createTextNode(String.valueOf(flags[i])));
            dependencyElement.appendChild(flagElement);
        }
        
        // Always written, even when there are no artifact sets, so import always finds a configs
        // element to read.
        Element configsElement = doc.createElement(DEP_CONFIGS_ELEMENT);
        CodestationCompatableArtifactSet[] artifactSets = dependency.getArtifactSets();
        for (CodestationCompatableArtifactSet artifactSet : artifactSets) {
            Element configElement = doc.createElement(DEP_CONFIG_ELEMENT);
            Element configNameElement = doc.createElement(DEP_CONFIG_NAME_ELEMENT);
            configNameElement.appendChild(doc.createTextNode(artifactSet.getName()));
            configElement.appendChild(configNameElement);
            
            // Directories are written as repeated config-dir elements. The transitive flag is
            // written as "true" or "false" text, which import parses with Boolean.valueOf.
            String[] configDirs = dependency.getSetDirs(artifactSet);
            for (String configDir : configDirs) {
                Element configDirElement = doc.createElement(DEP_CONFIG_DIR_ELEMENT);
                configDirElement.appendChild(doc.createTextNode(configDir));
                configElement.appendChild(configDirElement);
            }
            
            Element transitiveElement = doc.createElement(DEP_TRANSITIVE_ELEMENT);
            transitiveElement.appendChild(doc.createTextNode(
                    String.valueOf(dependency.isSetTransitive(artifactSet))));
            configElement.appendChild(transitiveElement);
            
            configsElement.appendChild(configElement);
        }
        dependencyElement.appendChild(configsElement);
        return dependencyElement;
    }
    
    /**
     * Reads the output of exportDependencies and stores a new Dependency for every dependency
     * element under each root_workflow. The text is parsed as UTF-8 bytes. root_workflow elements
     * are found at any depth below the document element.
     */
    public void importDependencies(String xmlString) throws Exception {
        ByteArrayInputStream bis = 
                new ByteArrayInputStream(xmlString.getBytes("UTF-8"));

        Document doc = DOMUtils.loadDocument(bis);
        Element topElement = doc.getDocumentElement();
        NodeList rootList = topElement.getElementsByTagName(DEP_ROOT_BUILD_PROFILE);
        for (int i = 0; i < rootList.getLength(); i++) {
            Element rootProfileElement = 
                    (Element)rootList.item(i);
            // Restore the build profile by looking up the id of the supplied
            // build profile using the names of the parent project and the
            // build profile name itself
            Long buildProfileId = lookupBuildProfileId(rootProfileElement);
            // The resolved build profile id is wrapped in an AnthillProject handle. importHelper
            // dereferences it as AnthillProject and then takes its build profile.
            Handle parentHandle = new Handle(AnthillProject.class,buildProfileId);
            importHelper(
                    DOMUtils.getChildElementArray(rootProfileElement, DEP_ELEMENT), parentHandle);
        }
    }
    
    /**
     * For each element it resolves the target, sets the build condition, the optional status, the
     * stamps and labels and the flags, attaches the artifact sets found by name, stores the
     * dependency, and then clears the parent profile's cached dependency list. Artifact sets whose
     * handle is null are skipped.
     */
    private void importHelper(Element [] dependencyElements, Handle parentBuildProfileHandle) 
            throws PersistenceException {
        
        for (Element dependencyElement : dependencyElements) {
            Handle dependencyHandle = lookupProjectHandle(dependencyElement);
            Dependency dependency = new Dependency(parentBuildProfileHandle, dependencyHandle);
            
            Integer buildCondition = getBuildCondition(dependencyElement);
            // A missing or non-numeric buildCondition fails inside getBuildCondition, before this
            // dependency is stored.
            BUILD_CONDITION_FMD.injectValue(dependency, buildCondition);
            
            String statusId = DOMUtils.getFirstChildText(dependencyElement, DEP_STATUS_ELEMENT);
            if (statusId != null) {
                // The status text is parsed as a long id, so non-numeric text throws
                // NumberFormatException.
                Status status = StatusFactory.getInstance().restore(Long.valueOf(statusId));
                dependency.setStatus(status);
            }

            // Every stamp and label is read, in document order. With no stamp elements the stamps
            // stay unset.
            List<String> stampValues = DOMUtils.getChildElementValues(dependencyElement, DEP_STAMP_ELEMENT);
            if (!stampValues.isEmpty()) {
                dependency.setStampValues(stampValues.toArray(new String[stampValues.size()]));
            }
            List<String> labelValues = DOMUtils.getChildElementValues(dependencyElement, DEP_LABEL_ELEMENT);
            dependency.setLabelValues(labelValues.toArray(new String[labelValues.size()]));

            // A missing flag element reads as false, each flag's default.
            dependency.setUsingExistingOnFail(
                    DOMUtils.getFirstChildTextAsBoolean(dependencyElement, DEP_USE_EXISTING_ON_FAIL_ELEMENT));
            dependency.setAlwaysForce(
                    DOMUtils.getFirstChildTextAsBoolean(dependencyElement, DEP_ALWAYS_FORCE_ELEMENT));
            dependency.setCascadeForce(
                    DOMUtils.getFirstChildTextAsBoolean(dependencyElement, DEP_CASCADE_FORCE_ELEMENT));
            dependency.setUsingStampOnPush(
                    DOMUtils.getFirstChildTextAsBoolean(dependencyElement, DEP_USE_STAMP_ON_PUSH_ELEMENT));
            dependency.setIgnoreIfNotFound(
                    DOMUtils.getFirstChildTextAsBoolean(dependencyElement, DEP_IGNORE_IF_NOT_FOUND_ELEMENT));

            Element configsElement = DOMUtils.getFirstChild(dependencyElement, DEP_CONFIGS_ELEMENT);
            Element[] configElementArray = DOMUtils.getChildElementArray(configsElement, DEP_CONFIG_ELEMENT);
            for (Element element : configElementArray) {
                String configName = DOMUtils.getFirstChildText(element, DEP_CONFIG_NAME_ELEMENT);
                Element[] configDirElements = DOMUtils.getChildElementArray(element, DEP_CONFIG_DIR_ELEMENT);
                String [] configDirs = new String[configDirElements.length];
                for (int k = 0; k < configDirElements.length; k++) {
                    configDirs[k] = DOMUtils.getChildText(configDirElements[k]);
                }
                // A missing config-transitives element gives null text, which Boolean.valueOf
                // turns into false.
                boolean transitive = Boolean.valueOf(DOMUtils.getFirstChildText(element, DEP_TRANSITIVE_ELEMENT));
                
                // lookup the artifact set id and add the set to the dependency
                Handle setHandle = lookupArtifactSetHandle(dependencyHandle, configName);
                if (setHandle != null) {
                    dependency.addSet2Dirs(setHandle, configDirs, transitive);
                }
            }
            
            dependency.store();
            
            // Flush out our reference to the Build Profile's dependency list
            // so it gets recreated and includes the dependency we just stored
            // to the database
            AnthillProject parentBuildProfile = (AnthillProject)parentBuildProfileHandle.dereference();
            BUILD_PROFILE_DEPENDENCY_LIST_FMD.injectValue(parentBuildProfile.getBuildProfile(), null);
        }
    }

    /**
     * Helper method to retrieve the id of a build profile based on the project 
     * name and the build profile name.  
     * 
     * @param element The xml element that should contain child elements with 
     *                names equal to the constants for project name and build
     *                profile name defined at the top of this class. 
     * @return The id of the build profile
     */
    private Long lookupBuildProfileId(Element element) 
            throws PersistenceException {
        String projectName = getProjectName(element);
        String buildProfileName = getBuildProfileName(element);
        
        // The delegate takes the workflow name first and the project name second. Both are
        // Strings, so swapping them would still compile and resolve the wrong profile.
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
            Dependency.class,
            "lookupBuildProfileId", 
            new Class[] { String.class, String.class },
            buildProfileName, 
            projectName
        );
        UnitOfWork uow = UnitOfWork.getCurrent();
        return (Long) uow.executeDelegate(delegate);
    }

    /**
     * Helper method to retrieve the project associated with a dependency. It is
     * expected that a dependency will be flagged as having a (anthill) project
     * as its dependency or a codestation project. This method will determine
     * the dependency based on the xml structure passed in.
     * 
     * @param element The DOM element that references the dependency.
     * @return A Handle to the dependency
     */
    private Handle lookupProjectHandle(Element element) throws PersistenceException {
        // If codestation-project is present, any project and workflow children are ignored.
        Handle result = null;
        String projectName = getProjectName(element);
        String buildProfileName = getBuildProfileName(element);
        String codestationProjectName = getCodestationProjectName(element);
        if (codestationProjectName == null) {
            GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dependency.class,
                "lookupBuildProfileId", 
                new Class[] { String.class, String.class },
                buildProfileName, 
                projectName
            );
            UnitOfWork uow = UnitOfWork.getCurrent();
            result = new Handle(AnthillProject.class, (Long) uow.executeDelegate(delegate));
        }
        else {
            GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dependency.class,
                "lookupCodestationProjectId", 
                new Class[] { String.class },
                codestationProjectName
            );
            UnitOfWork uow = UnitOfWork.getCurrent();
            result = new Handle(CodestationProject.class, (Long) uow.executeDelegate(delegate));
        }
        
        return result;
    }

    /**
     * Helper method to lookup an artifact set using the dependency handle and
     * the set name. If the dependency handle refers to an anthill project then
     * try to lookup an anthill artifact set, otherwise look for a codestation
     * artifact set.
     * 
     * @param projectHandle Project handle used to scope the lookup of the artifact
     *                      set.
     * @param setName Name of the artifact set
     * @return A Handle to the artifact set
     */
    private Handle lookupArtifactSetHandle(Handle projectHandle, String setName) 
            throws PersistenceException {
        Handle result = null;
        // Branches on the target class that lookupProjectHandle set, either AnthillProject or
        // CodestationProject. Both branches return a handle typed as ArtifactSet.
        if (AnthillProject.class.isAssignableFrom(projectHandle.getTargetClass())) {
            GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dependency.class, 
                "lookupArtifactSetId", 
                new Class[] {Long.class, String.class},
                projectHandle.getId(),
                setName);
            
            UnitOfWork uow = UnitOfWork.getCurrent();
            result = new Handle(ArtifactSet.class, (Long)uow.executeDelegate(delegate));
        }
        else {
            GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dependency.class, 
                "lookupCodestationArtifactSetId", 
                new Class[] {Long.class, String.class},
                projectHandle.getId(),
                setName);
            
            UnitOfWork uow = UnitOfWork.getCurrent();
            result = new Handle(ArtifactSet.class, (Long)uow.executeDelegate(delegate));
        }
        
        return result;
    }

    /**
     * Helper method to retrieve the value of the build profile name child element 
     * of the supplied element.
     * 
     * @param parentElement The parent element of the build profile name element
     * @return The value of the build profile name
     */
    private String getBuildProfileName(Element parentElement) {
        Element buildProfileElement = 
            DOMUtils.getFirstChild(parentElement, DEP_WORKFLOW_ELEMENT);
        if (buildProfileElement != null) {
            return DOMUtils.getChildText(buildProfileElement);
        }
        return null;
    }

    /**
     * Helper method to retrieve the value of the project name child element 
     * of the supplied element
     * 
     * @param parentElement The parent element of the project name element
     * @return The value of the project name
     */
    private String getProjectName(Element parentElement) {
        Element projectElement = 
            DOMUtils.getFirstChild(parentElement, DEP_PROJECT_ELEMENT);
        if (projectElement != null) {
            return DOMUtils.getChildText(projectElement);
        }
        return null;
    }

    /**
     * Helper method to retrieve the value of the codestation project name 
     * child element of the supplied element
     * 
     * @param parentElement The parent element of the codestation project name element
     * @return The value of the codestation project name
     */
    private String getCodestationProjectName(Element parentElement) {
        Element projectElement = 
            DOMUtils.getFirstChild(parentElement, DEP_CODESTATION_PROJECT_ELEMENT);
        if (projectElement != null) {
            return DOMUtils.getChildText(projectElement);
        }
        return null;
    }

    /**
     * Helper method to retrieve the integer value of the build condition
     * of a dependency.
     * 
     * @param dependencyElement Element that contains a child element
     *                          representing the value of the build
     *                          condition.
     * @return Integer value of the build condition               
     */
    private Integer getBuildCondition(Element dependencyElement) {
        // Unlike the other name getters, this searches descendants at any depth and takes the
        // first match. A missing element makes item(0) return null.
        Element buildConditionElement =
                (Element) dependencyElement.getElementsByTagName(DEP_BUILD_CONDITION).item(0);
        String text = DOMUtils.getChildText(buildConditionElement);
        return Integer.valueOf(text);
    }
}
