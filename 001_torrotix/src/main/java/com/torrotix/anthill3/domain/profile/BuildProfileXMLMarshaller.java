/*
 * Converts a build profile to and from a build-profile XML element. The element holds the
 * dependency conflict strategy name and one artifact-deliver child per delivery configuration.
 * marshal writes the strategy first, then passes each delivery config to the
 * ArtifactDeliverPatterns marshaller from XMLMarshallerFactory. unmarshal reverses this: it
 * rebuilds the strategy from its name and links each restored config back to the new profile
 * before adding it. Errors while reading are logged at debug level and rethrown as
 * MarshallingException.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BuildProfileXMLMarshaller extends AbstractXMLMarshaller {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(BuildProfileXMLMarshaller.class);

    private static final String BUILD = "build-profile";
    private static final String ARTIFACT_CONFIG = "artifact-deliver";
    private static final String CONFLICT_STRAT = "conflict-strategy";

    /** 
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        
        // Input that is not a BuildProfile, including null, returns null.
        if (o instanceof BuildProfile) {
            BuildProfile buildProfile = (BuildProfile)o;
            result = doc.createElement(BUILD);
            
            // The strategy is stored by name, and unmarshal turns that name back into a value
            // through ConflictStratEnum.getEnum.
            result.appendChild(createTextElement(doc, CONFLICT_STRAT,
                    buildProfile.getDependencyConflictStrategy().getName()));
            
            // Invoked on the profile being marshalled, before the delivery configs are written;
            // nothing it produces is written into this element.
            buildProfile.remapStampStyleToStampStrategyMap();

            // delivery configs
            XMLMarshaller deliverMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(ArtifactDeliverPatterns.class);
            
            ArtifactDeliverPatterns[] artifactConfigArray = buildProfile.getArtifactConfigArray();
            // Config elements are appended in array order, so unmarshal meets them and adds them
            // back in that same order.
            for (int i = 0; i < artifactConfigArray.length; i++) {
                Element artifactConfigElement = deliverMarshaller.marshal(artifactConfigArray[i], doc);
                result.appendChild(artifactConfigElement);
            }
        }
        
        return result;
    }

    /** 
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        BuildProfile result = null;
        ClassMetaData md = ClassMetaData.get(BuildProfile.class);
        
        try {
            // A null element or a different root tag returns null without raising an error.
            if ((element != null) && (element.getTagName().equals(BUILD))) {
                result = new BuildProfile(false);
                
                String stratName = DOMUtils.getFirstChildText(element, CONFLICT_STRAT);
                // A missing strategy child, or a name for which getEnum returns null, leaves the
                // conflict strategy as the constructor set it.
                if (stratName != null) {
                    BuildProfile.ConflictStratEnum strat = BuildProfile.ConflictStratEnum.getEnum(stratName);
                    if (strat != null) {
                        // Injected by the field name conflictStrategy, which must match the field
                        // declared in BuildProfile.
                        md.injectFieldValue(result, "conflictStrategy", strat);
                    }
                }
                
                // delivery configs
                Element[] artifactConfigElementArray = DOMUtils.getChildElementArray(element, ARTIFACT_CONFIG);
                // Collects children named artifact-deliver, the same root tag the delivery
                // marshaller writes for each config.
                XMLMarshaller deliverMarshaller = XMLMarshallerFactory.getInstance()
                        .getXMLMarshaller(ArtifactDeliverPatterns.class);
                for (int i = 0; i < artifactConfigElementArray.length; i++) {
                    // The delivery marshaller returns a non-null object for any non-null element,
                    // so setBuildProfile cannot receive a null config here.
                    ArtifactDeliverPatterns artifactConfig = (ArtifactDeliverPatterns) deliverMarshaller
                            .unmarshal(artifactConfigElementArray[i]);
                    // Each restored config is pointed at the new profile before being added, so
                    // both ends of the link are set.
                    artifactConfig.setBuildProfile(result);
                    result.addArtifactConfig(artifactConfig);
                }
            }
        }
        catch (Exception e) {
            // The exception is logged with its stack trace at debug level before wrapping, so the
            // cause shows in the log as well as in the thrown MarshallingException.
            log.debug(e.getMessage(), e);
            throw new MarshallingException(e);
        }

        return result;
    }
}
