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
public class XMLImporterExporter386PopulateLanguageDropUpgrade implements XMLImporterExporterDocumentUpgrader {
    
    private static final Logger log = Logger.getLogger(XMLImporterExporter385SvnPopulateWorkspaceStepUpgrade.class);
    
    private static final String CLASSNAME = "com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig";
    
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
            // Only documents older than 3.8.6 (ordinal 30806) change.
            if (docVer.ordinal() < XMLImportExporterVersion.VER3_8_6.ordinal()) {
                XPathUtils xpath = new XPathUtils();
                
                // XPath query to find step-config elements 
                // with correct class 
                // that have the script
                // but no language
                String path = "//step-config[@class=" + xpath.quotedXPathString
                    (XMLImporterExporter386PopulateLanguageDropUpgrade.CLASSNAME) 
                    + " and (./date-string)"
                    + " and not(./date-script-language)]";
                
                // Get those elements
                List<Element> stepElements = xpath.getXPathElements(root, path);
                
                // Ensure the script and language elements are set correctly for these step-configs
                for (Element element : stepElements) {
                    Element dateStringElem = xpath.getXPathElements(element, "./date-string").get(0);
                    String elementText = dateStringElem.getTextContent();
                    Element languageElem = doc.createElement("date-script-language");
                    // Text not starting with "${", or with no colon after it, gets beanshell and
                    // keeps its text unchanged.
                    if (!elementText.startsWith("${") || elementText.indexOf(":") < 0) {
                        languageElem.appendChild(doc.createTextNode("beanshell"));

                    } else {
                        int colonIndex = elementText.indexOf(":");
                        // For "${js:x}", this gives language "js" and script "x", and the final
                        // character is dropped. A known descriptor is written as its language name,
                        // any other as found.
                        String language = elementText.substring(2, colonIndex);
                        if (langMap.containsKey(language)) {
                            language = langMap.get(language);
                        }
                        String script = elementText.substring(colonIndex + 1, elementText.length() - 1);
                        // setTextContent replaces the children of the date-string element only.
                        dateStringElem.setTextContent(script);
                        languageElem.appendChild(doc.createTextNode(language));
                    }
                    // The query excludes elements that already have date-script-language, so
                    // running this again changes nothing.
                    element.appendChild(languageElem);
                }
            }
        } catch (XPathExpressionException e) {
            throw new RuntimeException(e);
        }
    }
}
