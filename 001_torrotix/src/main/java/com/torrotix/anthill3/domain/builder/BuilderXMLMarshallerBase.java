/*
 * Converts any Builder to a compact builder element and back, recording the concrete class in a
 * class attribute so unmarshal can recreate the right subclass. marshal writes name and
 * work-dir-offset only when they are set, and writes each environment variable as the text of one
 * env-var element. unmarshal restores the same data by injecting straight into fields through
 * ClassMetaData, bypassing the setters and their setDirty calls. Subclasses inherit both methods
 * and the protected tag constants.
 */
package com.torrotix.anthill3.domain.builder;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The BuilderXMLMarshaller marshalls and unmarshalls any subclass of
 * Builder
 */
public abstract class BuilderXMLMarshallerBase extends AbstractXMLMarshaller {
    
    protected static final String BUILDER  = "builder";
    protected static final String CLASS    = "class";
    
    /**
     * NAME doubles as the field name passed to getFieldMetaData, unlike the other two fields,
     * which are looked up by their Java names.
     */
    private static final String NAME = "name";
    private static final String WORK_DIR_OFFSET = "work-dir-offset";
    private static final String ENV_VAR_LIST = "env-var-list"; 
    private static final String ENV_VAR = "env-var";
    
    /**
     * Constructor
     */
    public BuilderXMLMarshallerBase() {
    }

    public Element marshal(Object o, Document doc) throws MarshallingException {
        
        Element result = null;
        
        // Anything that is not a Builder yields null rather than an exception.
        if (o instanceof Builder) {
            
            Builder    builder = (Builder) o;
            Element rootElement = doc.createElement(BUILDER);
            
            rootElement.setAttribute(CLASS, builder.getClass().getName());

            // add name if not null
            if (builder.getName() != null) {
                rootElement.appendChild(createTextElement(doc, NAME, builder.getName()));
            }
            
            // add work dir offset if not null
            if (builder.getWorkDirOffset() != null) {
                rootElement.appendChild(createTextElement(doc, WORK_DIR_OFFSET, builder.getWorkDirOffset()));
            }
            
            // add env variables if not null
            Element envVarListElement = doc.createElement(ENV_VAR_LIST);
            // getEnvironmentVariableArray builds a new array each time, so this test passes and
            // env-var-list is written even when it is empty.
            if (builder.getEnvironmentVariableArray() != null) {
                NameValuePair[] nameValArray = builder.getEnvironmentVariableArray();
                for (int i = 0; i < nameValArray.length; i++) {
                    // Each pair is stored as its toString text; unmarshal rebuilds it with the
                    // single-string NameValuePair constructor, so the two formats must agree.
                    envVarListElement.appendChild(createTextElement(doc, ENV_VAR, nameValArray[i].toString()));
                }
                rootElement.appendChild(envVarListElement); 
            }
            result = rootElement;
        }
        
        return result;
    }


    public Object unmarshal(Element element) throws MarshallingException {
        
        ClassMetaData cmd = null;
        FieldMetaData fmd = null;
        
        Builder result = null;
        
        // A null element gives null.
        if (element != null) {
            try {
                // The root tag must be builder; anything else throws IllegalArgumentException,
                // which is unchecked and passes through the catches below.
                if (!BUILDER.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                        + Builder.class.getName());
                }
                
                String className = element.getAttribute(CLASS);
                Class<?> builderClass = Class.forName(className);
                cmd = ClassMetaData.get(builderClass);
                
                if (!Builder.class.isAssignableFrom(builderClass)) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                        + Builder.class.getName());
                }
                
                // The instance comes from class metadata with no constructor arguments, and its
                // fields are injected rather than set, so no setDirty call runs.
                result = (Builder) cmd.createNewInstance(new Class[0]);

                // get and set name    
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                if (nameElement != null) {
                    fmd = cmd.getFieldMetaData(NAME);
                    fmd.injectValue(result, DOMUtils.getChildText(nameElement));
                }

                // get and set work dir offset
                Element wdirElement = DOMUtils.getFirstChild(element, WORK_DIR_OFFSET);
                if (wdirElement != null) {
                    // The field names workDirOffset and envVarList must match the Builder fields
                    // exactly; renaming those fields breaks unmarshalling.
                    fmd = cmd.getFieldMetaData("workDirOffset");
                    fmd.injectValue(result, DOMUtils.getChildText(wdirElement));
                }
                
                // get and set environment variables
                Element envListElement = DOMUtils.getFirstChild(element, ENV_VAR_LIST);
                // When env-var-list is missing, the list the new instance started with is kept;
                // when it is present, that list is replaced by a fresh list of parsed pairs.
                if (envListElement != null) {
                    List varElementList = DOMUtils.getChildElementList(envListElement, ENV_VAR);
                    List nameValList = new ArrayList();
                    for (int i = 0; i < varElementList.size(); i++) {
                        Element paramElement = (Element) varElementList.get(i);
                        nameValList.add(new NameValuePair(DOMUtils.getChildText(paramElement)));
                    }
                    fmd = cmd.getFieldMetaData("envVarList");
                    fmd.injectValue(result, nameValList);
                }
            }
            catch (ClassNotFoundException e) {
                // Checked failures from class loading and metadata are wrapped in
                // MarshallingException.
                throw new MarshallingException(e);
            }
            catch (PersistenceException e) {
                throw new MarshallingException(e);
            }
            
        }

        return result;
    }

}
