package com.torrotix.anthill3.domain.xml;

import com.torrotix.commons.xml.XPathUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An document upgrader to handle format changes to a StepConfigs from which we 
 * dropped the language element such that a single task can support multiple
 * languages.
 * 
 */
public class XMLImporterExporter386ChangelogLanguageDropUpgrade implements XMLImporterExporterDocumentUpgrader {
    
    private static final Logger log = Logger.getLogger(XMLImporterExporter385SvnPopulateWorkspaceStepUpgrade.class);
    
    private static final String CLASSNAME = "com.torrotix.anthill3.domain.source.GetChangelogStepConfig";
    private static final String HARVEST_CLASSNAME = "com.torrotix.anthill3.domain.source.harvest.HarvestGetChangelogStepConfig";
    
    /**
     * Method upgradeDocument.
     * 
     * @param doc Document to be upgraded.
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporterDocumentUpgrader#upgradeDocument(Document)
     */
    public void upgradeDocument(Document doc) throws DOMException {
        try {
            Element root = doc.getDocumentElement();
            String version = root.getAttribute("version");
            
            // Supported language descriptors and their language names
            Map<String, String> langMap = new HashMap<String, String>();
            langMap.put("bsh", "beanshell");
            langMap.put("beanshell", "beanshell");
            langMap.put("gvy", "groovy");
            langMap.put("groovy", "groovy");
            langMap.put("js", "javascript");
            langMap.put("javascript", "javascript");
            langMap.put("class", "class");
             
            XMLImportExporterVersion docVer = XMLImportExporterVersion.valueOf(version);
            // Only documents older than 3.8.6 (ordinal 30806) change. A "_dev" version maps to
            // 3.8.6 and so is skipped.
            if (docVer.ordinal() < XMLImportExporterVersion.VER3_8_6.ordinal()) {
                XPathUtils xpath = new XPathUtils();
                
                // XPath query to find step-config elements 
                // with correct class 
                // that have the script
                // but no language
                String path = "//step-config[@class=" + xpath.quotedXPathString
                    (XMLImporterExporter386ChangelogLanguageDropUpgrade.CLASSNAME) 
                    + " and (./start-status-script)"
                    + " and not(./status-script-language)]";
                
                // Get those elements
                List<Element> stepElements = xpath.getXPathElements(root, path);
                
                // Ensure the language element is set correctly for these step-configs
                for (Element element : stepElements) {
                    // Only the text of the start-status-script child is examined.
                    String elementText = element.getElementsByTagName("start-status-script").item(0).getTextContent();
                    Element languageElem = doc.createElement("status-script-language");
                    
                    // Text not starting with "${", or with no colon after it, is taken as
                    // beanshell.
                    if (!elementText.startsWith("${") || elementText.indexOf(":") < 0) {
                        languageElem.appendChild(doc.createTextNode("beanshell"));

                    } else {
                        // Text of the form "${language:script}" yields the part before the first
                        // colon, so "${groovy:return 1}" gives "groovy". In this branch the text
                        // itself is not rewritten.
                        String language = elementText.substring(2, elementText.indexOf(":"));
                        if (langMap.containsKey(language)) {
                            language = langMap.get(language);
                        }
                        languageElem.appendChild(doc.createTextNode(language));
                    }
                    // The not(...) clause in the query means an element that already has this
                    // language child is never matched again.
                    element.appendChild(languageElem);
                }
                
                // Get other step-config elements 
                // with correct class 
                // that have the script
                // but no language
                path = "//step-config[@class=" + xpath.quotedXPathString
                    (XMLImporterExporter386ChangelogLanguageDropUpgrade.HARVEST_CLASSNAME) 
                    + " and (./startDateScript)"
                    + " and not(./startDateScriptLanguage)]";
                    
                // Get those elements
                stepElements = xpath.getXPathElements(root, path);
                
                // Ensure the script and language elements are set correctly for these step-configs
                for (Element element : stepElements) {
                    Element scriptElem = (Element) element.getElementsByTagName("startDateScript").item(0);
                    String elementText = scriptElem.getTextContent();
                    Element languageElem = doc.createElement("startDateScriptLanguage");
                    if (!elementText.startsWith("${") || elementText.indexOf(":") < 0) {
                        languageElem.appendChild(doc.createTextNode("beanshell"));

                    } else {
                        int colonIndex = elementText.indexOf(":");
                        // For "${groovy:return 1}", this gives language "groovy" and script
                        // "return 1". The last character, expected to be "}", is dropped.
                        String language = elementText.substring(2, colonIndex);
                        if (langMap.containsKey(language)) {
                            language = langMap.get(language);
                        }
                        String script = elementText.substring(colonIndex + 1, elementText.length() - 1);
                        // setTextContent replaces the content of the script element with one
                        // text node.
                        scriptElem.setTextContent(script);
                        languageElem.appendChild(doc.createTextNode(language));
                    }
                    element.appendChild(languageElem);
                }
                
                // Get other step-config elements 
                // with correct class 
                // that have the script
                // but no language
                path = "//step-config[@class=" + xpath.quotedXPathString
                    (XMLImporterExporter386ChangelogLanguageDropUpgrade.HARVEST_CLASSNAME) 
                    + " and (./endDateScript)"
                    + " and not(./endDateScriptLanguage)]";
                    
                // Get those elements
                stepElements = xpath.getXPathElements(root, path);
                
                // Ensure the script and language elements are set correctly for these step-configs
                for (Element element : stepElements) {
                    Element scriptElem = (Element) element.getElementsByTagName("endDateScript").item(0);
                    String elementText = scriptElem.getTextContent();
                    Element languageElem = doc.createElement("endDateScriptLanguage");
                    if (!elementText.startsWith("${") || elementText.indexOf(":") < 0) {
                        languageElem.appendChild(doc.createTextNode("beanshell"));

                    } else {
                        // Same parsing as the start-date script above.
                        int colonIndex = elementText.indexOf(":");
                        String language = elementText.substring(2, colonIndex);
                        if (langMap.containsKey(language)) {
                            language = langMap.get(language);
                        }
                        String script = elementText.substring(colonIndex + 1, elementText.length() - 1);
                        // Replaces the content of the script element with the unprefixed script.
                        scriptElem.setTextContent(script);
                        languageElem.appendChild(doc.createTextNode(language));
                    }
                    element.appendChild(languageElem);
                }
            }
        } catch (XPathExpressionException e) {
            throw new RuntimeException(e);
        }
    }
}
