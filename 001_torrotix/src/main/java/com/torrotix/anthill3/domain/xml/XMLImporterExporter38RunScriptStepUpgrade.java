package com.torrotix.anthill3.domain.xml;

import com.torrotix.commons.xml.XPathUtils;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An document upgrader to handle format changes to a RunScriptStepConfig.
 *
 */
public class XMLImporterExporter38RunScriptStepUpgrade implements XMLImporterExporterDocumentUpgrader {
    private static final Logger log = Logger.getLogger(XMLImporterExporter38RunScriptStepUpgrade.class);
    
    private static final String CLASSNAME = "com.torrotix.anthill3.domain.script.RunScriptStepConfig";
    
    /**
     * Method upgradeDocument.
     * 
     * @param doc Document to be upgraded.
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporterDocumentUpgrader#upgradeDocument(Document)
     */
    public void upgradeDocument(Document doc) {
        try {
            Element root = doc.getDocumentElement();
            String version = root.getAttribute("version");
            
            XMLImportExporterVersion docVer = XMLImportExporterVersion.valueOf(version);
            // Uses <=, so documents at exactly 3.8 (ordinal 30800) are upgraded too, unlike the
            // property upgrade.
            if (docVer.ordinal() <= XMLImportExporterVersion.VER3_8.ordinal()) {
                XPathUtils xpath = new XPathUtils();
                
                // XPath query to find step-config elements which are of the
                // RunScriptStepConfig class and have no language child element.
                String path = "//step-config[@class=" + xpath.quotedXPathString(XMLImporterExporter38RunScriptStepUpgrade.CLASSNAME) + " and not(./language)]";
                
                // Get the step-config elements which are of the
                // RunScriptStepConfig class and have no language child element.
                List<Element> stepElements = xpath.getXPathElements(root, path);
                
                // Ensure that the language element is set for these step-configs.
                for (Element element : stepElements) {
                    // Only step-configs lacking a language child are matched, so an existing
                    // language is never overwritten and a rerun changes nothing.
                    Element langElem = doc.createElement("language");
                    langElem.appendChild(doc.createTextNode("beanshell"));
                    
                    element.appendChild(langElem);
                }
            }
        }
        catch (XPathExpressionException e) {
            // Rethrown unchecked because upgradeDocument declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
