/*
 * Static factory for an XsltCommand over the given path. It supplies the secure property values
 * from ParameterResolver, and the deprecation warning is suppressed for that call.
 */
package com.torrotix.anthill3.command.publishers.changelog;

import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.drivers.util.xslt.XsltCommand;

public class XsltCommandBuilder {

    /**
     * Constructor
     */
    public XsltCommandBuilder() {
        super();
    }

	@SuppressWarnings("deprecation")
    public static XsltCommand buildXsltCommand(Path path) {
		XsltCommand cmd = new XsltCommand(ParameterResolver.getSecurePropertyValues(), path);
		
		return cmd;
	}
}
