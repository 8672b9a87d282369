/*
 * Extends PropertyValue with a cascaded flag that isCascaded reports in place of the base false.
 * The public constructor builds a non-reference value, and withValue copies the reference, secure
 * and cascaded settings onto the new value.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.Handle;

public class CascadablePropertyValue extends PropertyValue {
	
	private static final long serialVersionUID = 1L;
	protected final boolean cascaded;
	
	public CascadablePropertyValue(String value, boolean secure, boolean cascaded) {
		super(value, (Handle) null, secure);
		this.cascaded = cascaded;
	}
	
	protected CascadablePropertyValue(String value, Handle reference, boolean secure, boolean cascaded) {
		super(value, reference, secure);
		this.cascaded = cascaded;
	}

	@Override
	public boolean isCascaded() {
		return cascaded;
	}
	
	@Override
	public CascadablePropertyValue withValue(String value) {
		return new CascadablePropertyValue(value, reference, secure, cascaded);
	}
}
