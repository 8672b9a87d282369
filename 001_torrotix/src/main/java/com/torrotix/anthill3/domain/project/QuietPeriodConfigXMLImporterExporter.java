/*
 * Exports a quiet-period config as a persistent dependent element stamped with version 1. Import
 * instantiates the class named in the element using its public no-argument constructor. The
 * imported object holds only the state that constructor sets.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class QuietPeriodConfigXMLImporterExporter extends XMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;
    
    public QuietPeriodConfigXMLImporterExporter() {}

    public Element doExport(Object obj, String name, XMLExportContext context) {
        QuietPeriodConfig config = (QuietPeriodConfig)obj;
        
        Element element = createPersistentDependentElement(config, context, name, CURRENT_VERSION);
        
        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        String className = getPersistentClass(element);
        getPersistentVersion(element);
        
        QuietPeriodConfig config = null;
        
        try {
            // Any failure is rethrown as a RuntimeException. Examples are an unknown class name, a
            // class without an accessible no-argument constructor, or a class that is not a
            // QuietPeriodConfig.
            Class configClass = Class.forName(className);
            config = (QuietPeriodConfig) configClass.newInstance();
            return config;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
