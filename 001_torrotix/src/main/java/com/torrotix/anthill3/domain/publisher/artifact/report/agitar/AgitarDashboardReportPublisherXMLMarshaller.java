/*
 * Converts an Agitar dashboard report publisher to and from a DOM element named "publisher" so it
 * can be stored as XML. marshal reads each getter and appends one child element per setting. Name
 * and description are always written, other text and number settings only when non-null, and
 * boolean flags always. unmarshal checks the element's tag and class attribute, creates a fresh
 * publisher, and looks up each child by tag name, injecting the parsed value through field
 * metadata keyed by the field's name. The two methods share no state, only the tag strings, which
 * must match exactly in both directions for a setting to survive a round trip.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.agitar;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no per-call state; its only fields are string constants, so each call works only on its
 * arguments and the document passed in.
 */
public class AgitarDashboardReportPublisherXMLMarshaller extends AbstractXMLMarshaller 
                                                implements AgitarDashboardConstants {
    
    /**
     * Only these five tag names are shared constants; every other tag is an inline literal that
     * appears once in marshal and once in unmarshal, so renaming a tag means editing both places
     * or stored documents stop round-tripping.
     */
    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String REPORT_NAME = "report-name";

    /**
     * Builds the element in the given document but does not attach it to that document; the caller
     * decides where it goes. The children are appended in a fixed order, but unmarshal looks them
     * up by tag, so the order here does not matter to reading.
     */
    public Element marshal(Object obj, Document doc) 
        throws MarshallingException {
        
        // Stays null unless the argument is the expected publisher type, and that null is what the
        // method returns.
        Element publisherElem = null;
        // Reused for each of the boolean flag elements below, since each one is appended before
        // the variable is reassigned.
        Element subElem = null;
        
        // Any other object, including null, skips the whole block and yields null rather than
        // raising MarshallingException.
        if (obj instanceof AgitarDashboardReportPublisher) {
            AgitarDashboardReportPublisher publisher = (AgitarDashboardReportPublisher)obj;
            publisherElem = doc.createElement(PUBLISHER);
            // Writes the runtime class name; unmarshal compares this attribute by exact string
            // equality against the publisher class name before it reads anything.
            publisherElem.setAttribute(CLASS, publisher.getClass().getName());
            
            // Add name
            Element nameElem = doc.createElement(NAME);
            // A null name still produces an empty name element, because the append below runs
            // regardless, so a reader always finds a name child.
            if (publisher.getName() != null) {
                nameElem.appendChild(doc.createTextNode(publisher.getName()));
            }
            // Name and description are the only text settings appended unconditionally; every
            // later text or number setting is omitted entirely when null.
            publisherElem.appendChild(nameElem);
            
            // Add description
            Element descriptionElem = doc.createElement(DESCRIPTION);
            // Same pattern as the name: null gives an empty description element rather than no
            // element.
            String descriptionString = publisher.getDescription();
            if (descriptionString != null) {
                descriptionElem.appendChild(
                        doc.createTextNode(descriptionString));
            }
            publisherElem.appendChild(descriptionElem);
            
            // From here on, a null setting leaves no element at all, so on reading the matching
            // field keeps whatever value the new publisher's constructor gave it.
            String reportName = publisher.getReportName();
            if (reportName != null) {
                Element reportNameElem = doc.createElement(REPORT_NAME);
                reportNameElem.appendChild(doc.createTextNode(reportName));
                publisherElem.appendChild(reportNameElem);
            }
            
            // Each optional text setting follows the same three steps: create the tag, add the
            // getter's text, append it to the publisher element.
            if (publisher.getAgitarPath() != null) {
                Element element = doc.createElement("agitar-path");
                element.appendChild(doc.createTextNode(publisher.getAgitarPath()));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getCheckpoint() != null) {
                Element element = doc.createElement("checkpoint");
                element.appendChild(doc.createTextNode(publisher.getCheckpoint()));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getConfigPath() != null) {
                Element element = doc.createElement("config-path");
                element.appendChild(doc.createTextNode(publisher.getConfigPath()));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getCoverageResultsDir() != null) {
                Element element = doc.createElement("cov-results-dir");
                element.appendChild(doc.createTextNode(publisher.getCoverageResultsDir()));
                publisherElem.appendChild(element);
            }

            if (publisher.getTestResultsDir() != null) {
                Element element = doc.createElement("test-results-dir");
                element.appendChild(doc.createTextNode(publisher.getTestResultsDir()));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getDataDir() != null) {
                Element element = doc.createElement("data-dir");
                element.appendChild(doc.createTextNode(publisher.getDataDir()));
                publisherElem.appendChild(element);
            }
            
            // Written as one text node as returned by the getter; any list structure inside the
            // string is left to the publisher's own code.
            if (publisher.getExcludeClasses() != null) {
                Element element = doc.createElement("exclude-classes");
                element.appendChild(doc.createTextNode(publisher.getExcludeClasses()));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getLibPath() != null) {
                Element element = doc.createElement("lib-path");
                element.appendChild(doc.createTextNode(publisher.getLibPath()));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getProject() != null) {
                Element element = doc.createElement("project");
                element.appendChild(doc.createTextNode(publisher.getProject()));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getProjectName() != null) {
                Element element = doc.createElement("project-name");
                element.appendChild(doc.createTextNode(publisher.getProjectName()));
                publisherElem.appendChild(element);
            }

            if (publisher.getReportsOutputDir() != null) {
                Element element = doc.createElement("reports-output-dir");
                element.appendChild(doc.createTextNode(publisher.getReportsOutputDir()));
                publisherElem.appendChild(element);
            }

            // The URL is stored as plain text; the DOM serializer handles escaping of characters
            // such as ampersands when the document is written out.
            if (publisher.getServerRootUrl() != null) {
                Element element = doc.createElement("server-root-url");
                element.appendChild(doc.createTextNode(publisher.getServerRootUrl()));
                publisherElem.appendChild(element);
            }

            if (publisher.getSourcePath() != null) {
                Element element = doc.createElement("source-path");
                element.appendChild(doc.createTextNode(publisher.getSourcePath()));
                publisherElem.appendChild(element);
            }

            if (publisher.getTargetClasspath() != null) {
                Element element = doc.createElement("target-classpath");
                element.appendChild(doc.createTextNode(publisher.getTargetClasspath()));
                publisherElem.appendChild(element);
            }

            if (publisher.getTestAssignmentsFile() != null) {
                Element element = doc.createElement("test-assignments-file");
                element.appendChild(doc.createTextNode(publisher.getTestAssignmentsFile()));
                publisherElem.appendChild(element);
            }

            if (publisher.getTestClasspath() != null) {
                Element element = doc.createElement("test-classpath");
                element.appendChild(doc.createTextNode(publisher.getTestClasspath()));
                publisherElem.appendChild(element);
            }
            
            // The trend window is passed to createTextNode without String.valueOf, unlike the
            // numeric targets below, and unmarshal reads it back as a plain string.
            if (publisher.getTrendWindow() != null) {
                Element element = doc.createElement("trend-window");
                element.appendChild(doc.createTextNode(publisher.getTrendWindow()));
                publisherElem.appendChild(element);
            }

            // Class list and class regex are written as separate tags here; unmarshal also accepts
            // a second class-list element as the regex when no class-regex tag exists.
            if (publisher.getClassList() != null) {
                Element element = doc.createElement("class-list");
                element.appendChild(doc.createTextNode(publisher.getClassList()));
                publisherElem.appendChild(element);
            }

            if (publisher.getClassRegex() != null) {
                Element element = doc.createElement("class-regex");
                element.appendChild(doc.createTextNode(publisher.getClassRegex()));
                publisherElem.appendChild(element);
            }

            if (publisher.getEclipseHome() != null) {
                Element element = doc.createElement("eclipse-home");
                element.appendChild(doc.createTextNode(publisher.getEclipseHome()));
                publisherElem.appendChild(element);
            }
            
            // The log level is written as text exactly as the getter returns it, and unmarshal
            // stores it back unchanged.
            if (publisher.getLogLevel() != null) {
                Element element = doc.createElement("log-level");
                element.appendChild(doc.createTextNode(publisher.getLogLevel()));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getCommandPath() != null) {
                Element element = doc.createElement("command-path");
                element.appendChild(doc.createTextNode(publisher.getCommandPath()));
                publisherElem.appendChild(element);
            }
            
            // These numeric getters can return null, so they are checked before conversion.
            // String.valueOf gives the decimal text, for example 80 becomes "80", which unmarshal
            // parses back with Integer.valueOf.
            if (publisher.getMethodRiskThreshold() != null) {
                Element element = doc.createElement("method-risk-threshold");
                element.appendChild(doc.createTextNode(String.valueOf(publisher.getMethodRiskThreshold())));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getTargetClassesWithTestPoints() != null) {
                Element element = doc.createElement("target-classes-with-testpoints");
                element.appendChild(doc.createTextNode(String.valueOf(publisher.getTargetClassesWithTestPoints())));
                publisherElem.appendChild(element);
            }
            
            // Same null check and decimal conversion as the threshold above; a stored 75 reads
            // back as the Integer 75.
            if (publisher.getTargetCoverage() != null) {
                Element element = doc.createElement("target-coverage");
                element.appendChild(doc.createTextNode(String.valueOf(publisher.getTargetCoverage())));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getTargetHighRiskClasses() != null) {
                Element element = doc.createElement("target-high-risk-classes");
                element.appendChild(doc.createTextNode(String.valueOf(publisher.getTargetHighRiskClasses())));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getTargetMethodsWithTestPoints() != null) {
                Element element = doc.createElement("target-methods-with-testpoints");
                element.appendChild(doc.createTextNode(String.valueOf(publisher.getTargetMethodsWithTestPoints())));
                publisherElem.appendChild(element);
            }
            
            if (publisher.getTargetTestPoints() != null) {
                Element element = doc.createElement("target-testpoints");
                element.appendChild(doc.createTextNode(String.valueOf(publisher.getTargetTestPoints())));
                publisherElem.appendChild(element);
            }

            // Boolean flags have no null check and are always written, as "true" or "false", so
            // unmarshal finds every flag in documents produced by this method.
            subElem = doc.createElement("cov-details");
            subElem.appendChild(doc.createTextNode(String.valueOf(publisher.isCoverageDetails())));
            publisherElem.appendChild(subElem);
            
            subElem = doc.createElement("no-cov-details");
            subElem.appendChild(doc.createTextNode(String.valueOf(publisher.isNoCoverageDetails())));
            publisherElem.appendChild(subElem);
            
            subElem = doc.createElement("generate-dashboard");
            subElem.appendChild(doc.createTextNode(String.valueOf(publisher.isGenerateDashboard())));
            publisherElem.appendChild(subElem);
            
            subElem = doc.createElement("generate-xml-dashboard");
            subElem.appendChild(doc.createTextNode(String.valueOf(publisher.isGenerateXMLDashboard())));
            publisherElem.appendChild(subElem);
            
            subElem = doc.createElement("has-config");
            subElem.appendChild(doc.createTextNode(String.valueOf(publisher.isHasConfig())));
            publisherElem.appendChild(subElem);
            
            subElem = doc.createElement("override-has-config");
            subElem.appendChild(doc.createTextNode(String.valueOf(publisher.isOverrideHasConfig())));
            publisherElem.appendChild(subElem);
            
            subElem = doc.createElement("rollup");
            subElem.appendChild(doc.createTextNode(String.valueOf(publisher.isRollup())));
            publisherElem.appendChild(subElem);
            
            // This tag string must be identical to the one unmarshal searches for; a mismatch
            // would drop the flag on read and leave the constructor default.
            subElem = doc.createElement("use-dasboard-config");
            subElem.appendChild(doc.createTextNode(String.valueOf(publisher.isUseDashboardConfig())));
            publisherElem.appendChild(subElem);
            
        }

        // Null when the argument was not the expected publisher type; otherwise the filled but
        // detached element.
        return publisherElem;
    }

    /**
     * Rebuilds a publisher from an element produced by marshal. A null element returns null. A
     * wrong tag or class attribute raises IllegalArgumentException, and a malformed number raises
     * NumberFormatException, neither wrapped in MarshallingException.
     */
    public Object unmarshal(Element e) throws MarshallingException {
        
        AgitarDashboardReportPublisher publisher = null;
        Element subElement = null;
        // The metadata is fetched before the null check, so it is looked up even when the call
        // returns null.
        ClassMetaData md = ClassMetaData.get(AgitarDashboardReportPublisher.class);
        // Reassigned for each setting; it only ever holds the metadata of the field currently
        // being injected.
        FieldMetaData fmd = null;
        
        if (e != null) {
            // Checked first so that elements for other publisher kinds are refused before any
            // field is touched.
            if (!PUBLISHER.equals(e.getTagName())) {
                throw new IllegalArgumentException("XML element cannot be " +
                        "unmarshalled into an instance of " +
                        Publisher.class.getName());
            }
            
            // getAttribute returns an empty string when the attribute is absent, which fails the
            // equality below and raises the same exception.
            String className = e.getAttribute(CLASS);
            // Only the exact class name is accepted; any other value, including a missing
            // attribute, is rejected.
            if (!AgitarDashboardReportPublisher.class.getName().equals(className)) {
                throw new IllegalArgumentException("XML element cannot be " +
                        "unmarshalled into an instance of " +
                        AgitarDashboardReportPublisher.class.getName());
            }
            
            // Every field not found below keeps the value set by this no-argument constructor.
            publisher = new AgitarDashboardReportPublisher();
            
            // name
            Element nameElement = DOMUtils.getFirstChild(e, NAME);
            
            // getFirstChild finds a child by tag name, so the document's element order is
            // irrelevant; if a tag repeats, only its first occurrence is read, except for the
            // class-list handling further down.
            if (nameElement != null) {
                String name = DOMUtils.getChildText(nameElement);
                // The string must match the publisher's field name rather than the XML tag; here
                // they happen to coincide, but most later tags are hyphenated while the field
                // names are camel case.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(publisher, name);
            }
            
            // description
            Element descriptionElement = DOMUtils.getFirstChild(e, DESCRIPTION);
            
            if (descriptionElement != null) {
                String description = DOMUtils.getChildText(descriptionElement);
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(publisher, description);
            }
            
            // reportName
            Element reportNameElement = DOMUtils.getFirstChild(e, REPORT_NAME);
            
            // The report name is optional in marshal's output, so a missing element is normal and
            // leaves the field unset.
            if (reportNameElement != null) {
                String reportName = DOMUtils.getChildText(reportNameElement);
                fmd = md.getFieldMetaData("reportName");
                fmd.injectValue(publisher, reportName);
            }
            
            // project
            Element projectElement = DOMUtils.getFirstChild(e, "project");
            
            if (projectElement != null) {
                String project = DOMUtils.getChildText(projectElement);
                fmd = md.getFieldMetaData("project");
                fmd.injectValue(publisher, project);
            }
            
            // projectName
            Element projectNameElement = DOMUtils.getFirstChild(e, "project-name");
            
            if (projectNameElement != null) {
                String projectName = DOMUtils.getChildText(projectNameElement);
                fmd = md.getFieldMetaData("projectName");
                fmd.injectValue(publisher, projectName);
            }
            
            // The remaining text settings all use the same steps: find the first child with the
            // tag, read its text, and inject it into the named field.
            subElement = DOMUtils.getFirstChild(e, "agitar-path");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("agitarPath");
                fmd.injectValue(publisher, value);
            }
            
            // The checkpoint text is injected unchanged, with no parsing or validation.
            subElement = DOMUtils.getFirstChild(e, "checkpoint");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("checkpoint");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "config-path");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("configPath");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "cov-results-dir");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("coverageResultsDir");
                fmd.injectValue(publisher, value);
            }
            
            // The tag "test-results-dir" maps to the field "testResultsDir"; each tag-to-field
            // pair here must mirror the getter used for that tag in marshal.
            subElement = DOMUtils.getFirstChild(e, "test-results-dir");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("testResultsDir");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "data-dir");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("dataDir");
                fmd.injectValue(publisher, value);
            }

            subElement = DOMUtils.getFirstChild(e, "exclude-classes");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("excludeClasses");
                fmd.injectValue(publisher, value);
            }

            subElement = DOMUtils.getFirstChild(e, "lib-path");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("libPath");
                fmd.injectValue(publisher, value);
            }

            subElement = DOMUtils.getFirstChild(e, "reports-output-dir");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("reportsOutputDir");
                fmd.injectValue(publisher, value);
            }

            // The URL is read back as plain text, with entity references already resolved by the
            // XML parser.
            subElement = DOMUtils.getFirstChild(e, "server-root-url");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("serverRootUrl");
                fmd.injectValue(publisher, value);
            }

            subElement = DOMUtils.getFirstChild(e, "source-path");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("sourcePath");
                fmd.injectValue(publisher, value);
            }

            subElement = DOMUtils.getFirstChild(e, "target-classpath");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("targetClasspath");
                fmd.injectValue(publisher, value);
            }

            subElement = DOMUtils.getFirstChild(e, "test-assignments-file");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("testAssignmentsFile");
                fmd.injectValue(publisher, value);
            }

            subElement = DOMUtils.getFirstChild(e, "test-classpath");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("testClasspath");
                fmd.injectValue(publisher, value);
            }

            // Read as text, matching marshal, which writes the trend window without numeric
            // conversion.
            subElement = DOMUtils.getFirstChild(e, "trend-window");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("trendWindow");
                fmd.injectValue(publisher, value);
            }
            
            // Only the first class-list element feeds classList; a second one, if present, is
            // considered for classRegex just below.
            subElement = DOMUtils.getFirstChild(e, "class-list");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("classList");
                fmd.injectValue(publisher, value);
            }

            // A class-regex tag takes precedence. For example, two class-list elements and no
            // class-regex put the first into classList and the second into classRegex; a third
            // class-list is ignored, and when class-regex exists the second class-list is ignored.
            subElement = DOMUtils.getFirstChild(e, "class-regex");
            // Older documents wrote the regex as a second class-list element.
            Element[] classListElements = DOMUtils.getChildElementArray(e, "class-list");
            // The length check keeps index 1 in range: with zero or one class-list element the
            // regex field is left unset.
            if (subElement == null && classListElements.length > 1) {
                subElement = classListElements[1];
            }
            // Whichever element was chosen above, its text goes into the same classRegex field.
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("classRegex");
                fmd.injectValue(publisher, value);
            }

            subElement = DOMUtils.getFirstChild(e, "eclipse-home");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("eclipseHome");
                fmd.injectValue(publisher, value);
            }

            subElement = DOMUtils.getFirstChild(e, "command-path");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("commandPath");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "log-level");
            if (subElement != null) {
                String value = DOMUtils.getChildText(subElement);
                fmd = md.getFieldMetaData("logLevel");
                fmd.injectValue(publisher, value);
            }
            
            // Boolean.valueOf yields true only for "true" ignoring case, so "TRUE" gives true
            // while "yes", "1" or null text all give false instead of raising an error.
            subElement = DOMUtils.getFirstChild(e, "cov-details");
            if (subElement != null) {
                Boolean value = Boolean.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("coverageDetails");
                fmd.injectValue(publisher, value);
            }
            
            // Read independently of cov-details; nothing here checks that the two flags are
            // consistent with each other.
            subElement = DOMUtils.getFirstChild(e, "no-cov-details");
            if (subElement != null) {
                Boolean value = Boolean.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("noCoverageDetails");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "generate-dashboard");
            if (subElement != null) {
                Boolean value = Boolean.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("generateDashboard");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "generate-xml-dashboard");
            if (subElement != null) {
                Boolean value = Boolean.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("generateXMLDashboard");
                fmd.injectValue(publisher, value);
            }
            
            // As with every flag here, a missing element leaves the constructor default, while any
            // text other than "true" sets it to false.
            subElement = DOMUtils.getFirstChild(e, "has-config");
            if (subElement != null) {
                Boolean value = Boolean.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("hasConfig");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "override-has-config");
            if (subElement != null) {
                Boolean value = Boolean.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("overrideHasConfig");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "rollup");
            if (subElement != null) {
                Boolean value = Boolean.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("rollup");
                fmd.injectValue(publisher, value);
            }
            
            // The tag searched for must be byte-for-byte the same as the one marshal writes, or
            // this flag is never restored.
            subElement = DOMUtils.getFirstChild(e, "use-dasboard-config");
            if (subElement != null) {
                Boolean value = Boolean.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("useDashboardConfig");
                fmd.injectValue(publisher, value);
            }
            
            // Integer.valueOf accepts only an optional sign and decimal digits; text such as
            // "80.5", " 80" or an empty string throws NumberFormatException. It is not caught, so
            // the exception leaves this method and the partly filled publisher is never returned.
            subElement = DOMUtils.getFirstChild(e, "method-risk-threshold");
            if (subElement != null) {
                Integer value = Integer.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("methodRiskThreshold");
                fmd.injectValue(publisher, value);
            }
            
            // Same parsing as the threshold; a stored "12" becomes the Integer 12 injected into
            // the field.
            subElement = DOMUtils.getFirstChild(e, "target-classes-with-testpoints");
            if (subElement != null) {
                Integer value = Integer.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("targetClassesWithTestPoints");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "target-coverage");
            if (subElement != null) {
                Integer value = Integer.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("targetCoverage");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "target-high-risk-classes");
            if (subElement != null) {
                Integer value = Integer.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("targetHighRiskClasses");
                fmd.injectValue(publisher, value);
            }
            
            subElement = DOMUtils.getFirstChild(e, "target-methods-with-testpoints");
            if (subElement != null) {
                Integer value = Integer.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("targetMethodsWithTestPoints");
                fmd.injectValue(publisher, value);
            }
            
            // This is the last setting read; fields for tags never found keep their defaults.
            subElement = DOMUtils.getFirstChild(e, "target-testpoints");
            if (subElement != null) {
                Integer value = Integer.valueOf(DOMUtils.getChildText(subElement));
                fmd = md.getFieldMetaData("targetTestPoints");
                fmd.injectValue(publisher, value);
            }
            
            }
        // Null only when the input element was null; every other path either returns a new
        // publisher or throws.
        return publisher;
    }
}
