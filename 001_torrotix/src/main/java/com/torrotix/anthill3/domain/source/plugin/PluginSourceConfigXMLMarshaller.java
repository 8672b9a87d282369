/*
 * Marshals a plugin source config to a source-config element that carries its runtime class name
 * plus the common source-config elements. Unmarshalling creates a PluginSourceConfig and injects
 * those common elements into it.
 */
package com.torrotix.anthill3.domain.source.plugin;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PluginSourceConfigXMLMarshaller extends SourceConfigXMLMarshaller<PluginSourceConfig> {

    private static final long serialVersionUID = 1L;

    public PluginSourceConfigXMLMarshaller() { 
    }

    @Override
    public Element marshal(PluginSourceConfig config, Document doc)
            throws MarshallingException {
        Element result = doc.createElement("source-config");
        result.setAttribute("class", config.getClass().getName());
        appendCommonElements(result, config);
        return result;
    }

    @Override
    public PluginSourceConfig unmarshal(Element element)
            throws MarshallingException {
        if(element.getAttribute("class") == null) {
        }

        // The result is always a PluginSourceConfig whatever the class attribute holds, and the
        // common fields are injected using that class's field metadata.
        PluginSourceConfig result = new PluginSourceConfig(false);
        injectCommonElements(element, result, ClassMetaData.get(PluginSourceConfig.class));
        
        return result;
    }

}
