/*
 * Converts a ShellScriptBuilder to and from a versioned XML element. Export writes base builder
 * data, then the command line, daemon flag and output file as text children. It adds the user and
 * encrypted password only when a non-blank user is set. Import validates the version, takes the
 * builder from the base importer and fills in the same fields, decrypting the password. Both
 * directions use the shared name constants so the element names match.
 */
package com.torrotix.anthill3.domain.builder.shellscript;

import com.torrotix.anthill3.domain.builder.BuilderXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ShellScriptBuilderXMLImporterExporter extends BuilderXMLImporterExporter {

    /**
     * Version stamped on each exported element by createPersistentDependentElement.
     */
    private static int CURRENT_VERSION = 3;

    private static final String COMMAND_LINE;
    /**
     * Only read on import, where it serves as an alternative name for the daemon flag.
     */
    private static final String CLOSE_STREAMS;
    private static final String DAEMON;
    private static final String OUTPUT_FILE;
    private static final String USER;
    private static final String PASSWORD;
    

    static {
        COMMAND_LINE = "cmd-line";
        CLOSE_STREAMS = "close-streams";
        DAEMON = "daemon";
        OUTPUT_FILE = "output-file";
        USER = "user";
        PASSWORD = "password";
    }
    
    
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ShellScriptBuilder builder = (ShellScriptBuilder) obj;
        
        Element element = this.createPersistentDependentElement(
                                builder, context, name, CURRENT_VERSION);
        
        super.doBaseExport(element, builder, context);
        
        element.appendChild(createTextElement(context, COMMAND_LINE, builder.getCommandLine()));
        element.appendChild(createTextElement(context, DAEMON, String.valueOf(builder.isDaemon())));
        element.appendChild(createTextElement(context, OUTPUT_FILE, builder.getOutputFile()));
        
        // The user is trimmed before the blank check, so a user such as "  " writes neither a user
        // nor a password element, and the trimmed form is what gets written.
        String user = builder.getUser();
		if (user != null) {
			user = user.trim();
		}
		if (user != null && user.length() > 0) {
		    element.appendChild(createTextElement(context, USER, user));
		    // A password is written only alongside a user, and any encryption failure becomes an
		    // unchecked exception because doExport declares no checked ones.
		    try {
		        String password = builder.getPassword();
		        if (password != null) {
			        password = password.trim();
			        element.appendChild(createTextElement(context, PASSWORD, 
			                CryptStringUtil.encrypt(password)));
		        }
		    }
		    catch (Exception e) {
		        throw new RuntimeException("Password encryption failed", e);
		    }
		}
		
        return element;
    }


    public Object doImport(Element element, XMLImportContext context) {
        
        // just validate the version
        getPersistentVersion(element);
        
        ShellScriptBuilder builder = (ShellScriptBuilder) super.doImport(element, context);
        
        try {
            builder.setCommandLine(DOMUtils.getFirstChildText(element, COMMAND_LINE));
            
            boolean daemon;
            // Boolean.valueOf yields true only for the text "true" in any case, and anything else,
            // including null, counts as false. For example, close-streams "TRUE" with daemon "no"
            // gives true.
            daemon = Boolean.valueOf(DOMUtils.getFirstChildText(element, CLOSE_STREAMS));
            daemon = daemon || Boolean.valueOf(DOMUtils.getFirstChildText(element, DAEMON));
            builder.setDaemon(daemon);
            
            builder.setOutputFile(DOMUtils.getFirstChildText(element, OUTPUT_FILE));
            
            Element userElement = DOMUtils.getFirstChild(element, USER);
            if (userElement != null) {
                String user = DOMUtils.getChildText(userElement);
                if (user != null) {
                    user = user.trim();
                }
                // As on export, the password is read only when a non-blank user is present, so a
                // password element without a user is ignored.
                if (user != null && user.length() > 0) {
                    builder.setUser(user);
                    Element passwordElement = DOMUtils.getFirstChild(element, PASSWORD);
                    if (passwordElement != null) {
                        String password = DOMUtils.getChildText(passwordElement);
                        if (password != null) {
                            password = password.trim();
                            builder.setPassword(CryptStringUtil.decrypt(password));
                        }
                    }
                }
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return builder;
    }
}
