/*
 * Converts AccuRev source configs to and from a DOM "source-config" element. marshal writes the
 * runtime class name and the base-class common elements, then a module-list holding each module as
 * produced by the AccurevModule marshaller from XMLMarshallerFactory. unmarshal accepts two
 * layouts. In the newer one, modules sit under module-list. In the older one, the workspace name,
 * stream names and flags are direct children of source-config, and they are folded into a single
 * module. In both cases the resulting list is written into the config's "moduleList" field through
 * ClassMetaData field metadata, not through a setter.
 */
package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.domain.repository.accurev.AccurevModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AccurevSourceConfigXMLMarshaller
    extends SourceConfigXMLMarshaller<AccurevSourceConfig> {

    /**
     * MODULE_LIST names the wrapper element that marks the newer layout, and ACCUREV_MODULE is the
     * only child name unmarshal reads inside it.
     */
    private static final String MODULE_LIST = "module-list";
    private static final String ACCUREV_MODULE = "accurev-module";

    // New format of AccuRev source config keeps all these workspace config bits in
    // the module, but still need to support old format where they were not
    private static final String WORKSPACE_NAME = "workspace-name";
    private static final String STREAM_NAME = "stream-name";
    private static final String HISTORY_STREAM_NAME = "history-stream-name";
    /**
     * The text of this element is read with Boolean.valueOf, so "TRUE" or "true" gives true and
     * any other text, including empty, gives false.
     */
    private static final String DISABLE_TIME_LOCK = "disable-time-lock";
    private static final String LABEL_ON_HISTORY_STREAM = "label-on-hist-stream";

    public AccurevSourceConfigXMLMarshaller() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(AccurevSourceConfig o, Document doc)
        throws MarshallingException {

        // Both stay null when the input is null, so a null config yields a null element and the
        // document is left untouched.
        Element result = null;
        AccurevSourceConfig accurevSource = null;

        if (o != null) {
            accurevSource = o;
            result = doc.createElement("source-config");
            // getClass records the runtime class, so a subclass instance is written under its own
            // class name.
            result.setAttribute("class", accurevSource.getClass().getName());
            // The shared fields are written before the module list; unmarshal reads them back with
            // injectCommonElements before it looks at modules.
            appendCommonElements(result, accurevSource);

            // Stream list
            Element moduleListElement = doc.createElement(MODULE_LIST);
            // An empty array still produces an empty module-list element. When read back, that
            // takes the newer-layout branch and yields an empty list rather than the legacy path.
            AccurevModule[] moduleArray = accurevSource.getModuleArray();

            // One marshaller is fetched and reused for every module.
            XMLMarshaller marshaller =
                XMLMarshallerFactory.getInstance().getXMLMarshaller(AccurevModule.class);

            // Modules are written in array order, but unmarshal re-sorts them by stream name, so
            // the order after a round trip can differ.
            for (AccurevModule element : moduleArray) {
                Element moduleElement = marshaller.marshal(element, doc);
                moduleListElement.appendChild(moduleElement);
            }
            result.appendChild(moduleListElement);
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public AccurevSourceConfig unmarshal(Element element)
        throws MarshallingException {

        AccurevSourceConfig result = null;
        String workspaceName = null;
        String streamName = null;
        String historyStreamName = null;
        Boolean timeLock = null;
        Boolean labelOnHistoryStream = null;

        // md starts as the config's metadata. The legacy branch switches it to the module's
        // metadata and must switch it back before injecting the module list.
        ClassMetaData md = ClassMetaData.get(AccurevSourceConfig.class);
        FieldMetaData fmd = null;
        
        try {
            if (element != null) {
                result = new AccurevSourceConfig(false);
                // The common fields are filled in before the module-specific handling, mirroring
                // the order in which marshal wrote them.
                injectCommonElements(element, result, md);

                XMLMarshaller marshaller =
                    XMLMarshallerFactory.getInstance().getXMLMarshaller(AccurevModule.class);

    
                // Get the new stream list
                Element moduleListElement = DOMUtils.getFirstChild(element, MODULE_LIST);
                // We will have a list of modules in the new format
                if (moduleListElement != null) {
                    
                    // Children of module-list with any other element name are ignored.
                    List moduleList = DOMUtils.getChildElementList(
                        moduleListElement, ACCUREV_MODULE);

                    List list = new ArrayList();
                    for (int i = 0; i < moduleList.size(); i++) {
                        Element moduleElement = (Element) moduleList.get(i);
                        AccurevModule module = (AccurevModule) marshaller.unmarshal(moduleElement);
                        // Each module read from the newer layout gets the new config as its owner
                        // before it is added.
                        module.setOwner(result);
                        list.add(module);
                    }
        
                    // sort list of streams
                    Collections.sort(list, new Comparator() {
                        public int compare(Object arg0, Object arg1) {
                            AccurevModule mod0 = (AccurevModule) arg0;
                            AccurevModule mod1 = (AccurevModule) arg1;
        
                            String mod0Url = mod0.getStreamName() == null ? "" : mod0.getStreamName();
                            String mod1Url = mod1.getStreamName() == null ? "" : mod1.getStreamName();
                                        
                            return mod0Url.compareToIgnoreCase(mod1Url);
                        }
                    });
        
                    // The sorted list is injected straight into the "moduleList" field through
                    // metadata.
                    fmd = md.getFieldMetaData("moduleList");
                    fmd.injectValue(result, list);
                }
                
                // If we don't have a module list, then we probably have the old format
                else 
                {
                    // The legacy layout is recognised only by a workspace-name child. If it is
                    // absent as well, no module list is injected, and the config keeps whatever
                    // its constructor set.
                    Element childElement = DOMUtils.getFirstChild(element, WORKSPACE_NAME);
                    
                    if (childElement != null) 
                    {
                        AccurevModule module = new AccurevModule();
            
                        // Inject the values in the source config
                        // into the new Module
                        md = ClassMetaData.get(AccurevModule.class);
        
                        /////////////////////////////////////////
                        // - - - workspace name - - - 
                        ////////////////////////////////////////
                        workspaceName = DOMUtils.getChildText(childElement);
                        fmd = md.getFieldMetaData("workspaceName");
                        fmd.injectValue(module, workspaceName);
            
                        /////////////////////////////////////////
                        // - - - stream name - - - 
                        ////////////////////////////////////////
                        childElement = DOMUtils.getFirstChild(element, STREAM_NAME);
            
                        // Each later legacy element is optional. A missing one leaves the module's
                        // corresponding field as the AccurevModule constructor set it.
                        if (childElement != null) {
                            streamName = DOMUtils.getChildText(childElement);
                            fmd = md.getFieldMetaData("streamName");
                            fmd.injectValue(module, streamName);
                        }
            
                        /////////////////////////////////////////
                        // - - - history stream name - - - 
                        ////////////////////////////////////////
                        childElement = DOMUtils.getFirstChild(element, HISTORY_STREAM_NAME);
            
                        if (childElement != null) {
                            historyStreamName = DOMUtils.getChildText(childElement);
                            fmd = md.getFieldMetaData("historyStreamName");
                            fmd.injectValue(module, historyStreamName);
                        }
                        
                        /////////////////////////////////////////
                        // - - - time lock - - - 
                        ////////////////////////////////////////
                        childElement = DOMUtils.getFirstChild(element, DISABLE_TIME_LOCK);
            
                        if (childElement != null) {
                            // Uses the same Boolean.valueOf rule as the other flag: only "true",
                            // in any case, yields true.
                            timeLock = Boolean.valueOf(DOMUtils.getChildText(childElement));
                            fmd = md.getFieldMetaData("disableTimeLock");
                            fmd.injectValue(module, timeLock);
                        }
                        
                        /////////////////////////////////////////
                        // - - - label on history stream - - - 
                        ////////////////////////////////////////
                        childElement = DOMUtils.getFirstChild(element, LABEL_ON_HISTORY_STREAM);
            
                        if (childElement != null) {
                            labelOnHistoryStream = Boolean.valueOf(DOMUtils.getChildText(childElement));
                            fmd = md.getFieldMetaData("labelOnHistoryStream");
                            fmd.injectValue(module, labelOnHistoryStream);
                        }
                        
                        // The legacy layout always becomes a list of exactly one module.
                        List list = new ArrayList();
                        list.add(module);
                        
                        // md is switched back to the config's metadata. Without this, the
                        // "moduleList" lookup would be made against AccurevModule's metadata
                        // instead.
                        md = ClassMetaData.get(AccurevSourceConfig.class);
                        fmd = md.getFieldMetaData("moduleList");
                        fmd.injectValue(result, list);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, such as a cast error on a module or a missing field metadata entry, is
            // rethrown wrapped in MarshallingException.
            throw new MarshallingException(e);
        }
        
        // Null only when the element was null; otherwise the populated config is returned.
        return result;
    }
}
