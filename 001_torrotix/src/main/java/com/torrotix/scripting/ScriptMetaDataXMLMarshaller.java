/*
 * Converts ScriptMetaData to and from a DOM element named script-meta-data, with name,
 * script-path, language and script children. marshal builds the element in the caller's Document
 * and returns it unattached. unmarshal reads each child it finds and passes nulls for the rest to
 * the ScriptMetaData constructor. The element names are shared by both directions through the
 * constants below.
 */
package com.torrotix.scripting;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScriptMetaDataXMLMarshaller extends AbstractXMLMarshaller {

    /**
     * Changing any of these names breaks reading of XML written with the old names, since both
     * directions use them.
     */
    private static final String SCRIPT_META_DATA = "script-meta-data";
    private static final String NAME = "name";
    private static final String PATH = "script-path";
    private static final String LANGUAGE = "language";
    private static final String SCRIPT = "script";
    
// PUBLIC METHODS ---------------------------------------------------------------------------------

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        ScriptMetaData script = null;
        
        // Anything other than a ScriptMetaData, including null, yields a null result rather than
        // an exception.
        if (o != null && o instanceof ScriptMetaData) {
            try {
                script = (ScriptMetaData) o;
                
                result = doc.createElement(SCRIPT_META_DATA);
                
                Element nameElement = doc.createElement(NAME);
                // A null name still produces an empty name element, so unmarshal finds the child
                // and reads its text instead of keeping null.
                if (script.getName() != null)
                    nameElement.appendChild(doc.createCDATASection(script.getName()));
                result.appendChild(nameElement);
                
                Element pathElement = doc.createElement(PATH);
                if (script.getScriptPath() != null)
                    pathElement.appendChild(doc.createCDATASection(script.getScriptPath()));
                result.appendChild(pathElement);

                Element languageElement = doc.createElement(LANGUAGE);
                // Language is written as a plain text node, while the other three values use CDATA
                // so that markup characters in them survive unescaped.
                languageElement.appendChild(doc.createTextNode(script.getLanguageName()));
                result.appendChild(languageElement);
                
                Element scriptStrElement = doc.createElement(SCRIPT);
                // Script content has no null check, unlike name and path; a ScriptException from
                // reading it is rethrown unchecked.
                scriptStrElement.appendChild(doc.createCDATASection(script.getScriptContent()));
                result.appendChild(scriptStrElement);
                
                
            }
            catch (ScriptException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) {
        ScriptMetaData result = null;
        
        String name = null;
        String path = null;
        String language = null;
        String scriptStr = null;
        
        Element childElement = null;
        try {
            // A null element gives a null result with no exception.
            if (element != null) {
                childElement = DOMUtils.getFirstChild(element, NAME);
                // A missing child leaves its value null; for example, an element with only a
                // script child yields metadata whose name, path and language are all null.
                if (childElement != null)
                    name = DOMUtils.getChildText(childElement);

                childElement = DOMUtils.getFirstChild(element, PATH);
                if (childElement != null)
                    path = DOMUtils.getChildText(childElement);
                
                childElement = DOMUtils.getFirstChild(element, LANGUAGE);
                if (childElement != null)
                    language = DOMUtils.getChildText(childElement);
                
                childElement = DOMUtils.getFirstChild(element, SCRIPT);
                if (childElement != null)
                    scriptStr = DOMUtils.getChildText(childElement);
                    
                // The script text is wrapped in a string source, so the content comes from the XML
                // itself.
                result = new ScriptMetaData(name, path, language, new ScriptSourceImplString(scriptStr));
            }
        }
        catch (Exception x) {
            // Failures are rethrown unchecked, as in marshal, so the cause reaches the caller.
            throw new RuntimeException(x);
        }

        // Null only when the input element was null.
        return result;
    }

}
