/*
 * Exports and imports a Selenium test step config as XML by adding five text children to the
 * element that the superclass builds and reading them back by the same tag names. Import goes
 * through the public setters rather than field injection. Its tag names, such as test-path and
 * test-url, differ from the ones the marshaller uses, so the two XML forms are not
 * interchangeable.
 */
package com.torrotix.anthill3.domain.test.selenium;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class RunSeleniumTestStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {

    public Element doExport(Object obj, String name, XMLExportContext context) {
        RunSeleniumTestStepConfig stepConfig = (RunSeleniumTestStepConfig) obj;
        
        Element element = super.doExport(stepConfig, name, context);
        element.appendChild(createTextElement(context, "test-path", stepConfig.getTestSuitePath()));
        element.appendChild(createTextElement(context, "test-url", stepConfig.getWebAppUrl()));
        element.appendChild(createTextElement(context, "browser", stepConfig.getBrowser()));
        element.appendChild(createTextElement(context, "results", stepConfig.getResults()));
        element.appendChild(createTextElement(context, "port", stepConfig.getPort()));
        return element;
    }
    
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        // The cast needs the superclass to have produced a RunSeleniumTestStepConfig for this
        // element; otherwise it throws ClassCastException before any field is set.
        RunSeleniumTestStepConfig stepConfig = (RunSeleniumTestStepConfig) super.doImport(element, context);
    
        stepConfig.setTestSuitePath(DOMUtils.getFirstChildText(element, "test-path"));
        stepConfig.setWebAppUrl(DOMUtils.getFirstChildText(element, "test-url"));
        stepConfig.setBrowser(DOMUtils.getFirstChildText(element, "browser"));
        stepConfig.setResults(DOMUtils.getFirstChildText(element, "results"));
        stepConfig.setPort(DOMUtils.getFirstChildText(element, "port"));
        return stepConfig;
    }

}
