/*
 * Converts a PluginRepository to and from a "custom-repository" DOM element, and leaves the
 * element's children to the inherited appendElements and unmarshallElements helpers.
 */
package com.torrotix.anthill3.domain.repository.plugin;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PluginRepositoryXMLMarshaller extends RepositoryXMLMarshaller<PluginRepository> {
    private static final String REPO = "custom-repository";

    public Element marshal(PluginRepository repository, Document doc) 
            throws MarshallingException {
        
        Element result = doc.createElement(REPO);

        // Records the runtime class name of the repository; unmarshal does not read this attribute
        // and always builds a PluginRepository.
        result.setAttribute("class", repository.getClass().getName());

        appendElements(result, repository);
        
        return result;
    }
    
    public PluginRepository unmarshal(Element repositoryElement) 
            throws MarshallingException {
        
        PluginRepository result = new PluginRepository(false);

        unmarshallElements(repositoryElement, result);
        
        return result;
    }
}
