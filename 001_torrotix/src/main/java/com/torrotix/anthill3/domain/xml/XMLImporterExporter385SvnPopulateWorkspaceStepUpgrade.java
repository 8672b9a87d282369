package com.torrotix.anthill3.domain.xml;

import com.torrotix.commons.xml.XPathUtils;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An document upgrader to handle format changes to a SvnPopulateWorkspaceStepConfig.
 * 
 */
public class XMLImporterExporter385SvnPopulateWorkspaceStepUpgrade implements XMLImporterExporterDocumentUpgrader {
    
    private static final Logger log = Logger.getLogger(XMLImporterExporter385SvnPopulateWorkspaceStepUpgrade.class);
    
    private static final String CLASSNAME = "com.torrotix.anthill3.domain.source.svn.SvnPopulateWorkspaceStepConfig";
    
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
            XMLImportExporterVersion docVer = XMLImportExporterVersion.valueOf(version);
            // Only documents older than 3.8.5 (ordinal 30805) change. At 3.8.5 or later the
            // document is left as it is.
            if (docVer.ordinal() < XMLImportExporterVersion.VER3_8_5.ordinal()) {
                XPathUtils xpath = new XPathUtils();
                
                // XPath query to find step-config elements with SVN step class and the depth element not found.
                String path = "//step-config[@class=" + xpath.quotedXPathString(XMLImporterExporter385SvnPopulateWorkspaceStepUpgrade.CLASSNAME) + " and not(./depth)]";
                
                // Get the step-config elements with class SvnPopulateWorkspaceStepConfig and without a depth element.
                List<Element> stepElements = xpath.getXPathElements(root, path);
                
                // Ensure that the depth element is set to infinity for these step-configs.
                for (Element element : stepElements) {
                    // The query skips step-configs that already have a depth child, so running
                    // this again adds no second depth element.
                    Element depthElem = doc.createElement("depth");
                    depthElem.appendChild(doc.createTextNode("infinity"));
                    element.appendChild(depthElem);
                }
            }
        }
        catch (XPathExpressionException e) {
            // Rethrown unchecked because the interface declares only DOMException.
            throw new RuntimeException(e);
        }
    }
}
