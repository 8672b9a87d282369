/*
 * Extends the populate-workspace XML marshaller so the cleanWorkspace flag survives a round trip.
 * marshal lets the superclass build the element and then appends a clean-workspace boolean child.
 * unmarshal lets the superclass build the object, then looks up persistence metadata for the class
 * named in the element's class attribute and injects the child's boolean into the cleanWorkspace
 * field.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VssPopulateWorkspaceStepConfigXMLMarshaller<T extends VssPopulateWorkspaceStepConfig>
extends PopulateWorkspaceStepConfigXMLMarshaller<T> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Child element name used for the flag on both write and read.
	 */
	public static final String CLEAN_WORKSPACE = "clean-workspace";
	
	/**
	 * "normal" constructor
	 */
	public VssPopulateWorkspaceStepConfigXMLMarshaller() {
		super();
	}
	
	@Override
	public Element marshal(T stepConfig, Document doc) throws MarshallingException {
		Element result = super.marshal(stepConfig, doc);
		appendChildBooleanElement(result, CLEAN_WORKSPACE, stepConfig.getCleanWorkspace());
		return result;
	}
	
	@Override
	public T unmarshal(Element element) throws MarshallingException {
		T result = null;
		try {
			if (element != null) {
				result = super.unmarshal(element);
	
				// Metadata comes from the class recorded in the element, so a subclass's own
				// metadata is used; a name that cannot be loaded becomes a MarshallingException.
				String className = element.getAttribute("class");
				ClassMetaData md = ClassMetaData.get(className);
	
				FieldMetaData fmd = null;
				fmd = md.getFieldMetaData("cleanWorkspace");
				// The value is written to the field through metadata, bypassing setCleanWorkspace
				// and its dirty marking.
				injectChildElementBoolean(element, CLEAN_WORKSPACE, result, fmd);
			}
		}
		catch (ClassNotFoundException e) {
			throw new MarshallingException(e);
		}
		return result;
	}
}
