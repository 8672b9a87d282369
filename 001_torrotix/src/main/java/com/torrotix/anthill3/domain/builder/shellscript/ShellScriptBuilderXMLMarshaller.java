/*
 * Maps a ShellScriptBuilder to and from a "builder" XML element using the base marshaller's
 * helpers. marshal lets the base class create the element, then appends the interpreter, command
 * line, daemon flag, output file and, for a non-blank user, the user and password. unmarshal
 * checks the tag and class attribute and lets the base class create the instance. It then sets
 * each field by name through ClassMetaData rather than through the setters.
 */
package com.torrotix.anthill3.domain.builder.shellscript;

import com.torrotix.anthill3.domain.builder.BuilderXMLMarshallerBase;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShellScriptBuilderXMLMarshaller extends BuilderXMLMarshallerBase {

    private static final long serialVersionUID = 1L;
    
    private static final String INTERPRETER = "interpreter";
    private static final String COMMAND_LINE = "command-line";
    /**
     * Read only by unmarshal, as an alternate source for the daemon flag, while marshal writes
     * DAEMON.
     */
    private static final String CLOSE_STREAMS = "close-streams";
    private static final String DAEMON = "daemon";
    private static final String OUTPUT_FILE = "output-file";
    private static final String USER = "user";
    private static final String PASSWORD = "password";
    
    
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        // Any object that is not a ShellScriptBuilder yields null instead of an exception.
        Element result = null;
        if (o instanceof ShellScriptBuilder) {
            ShellScriptBuilder builder = (ShellScriptBuilder)o;
            
            result = super.marshal(builder, doc);
            appendChildTextElement(result, INTERPRETER, builder.getInterpreter());
            appendChildTextElement(result, COMMAND_LINE, builder.getCommandLine());
            appendChildBooleanElement(result, DAEMON, builder.isDaemon());
            appendChildTextElement(result, OUTPUT_FILE, builder.getOutputFile());
            
            // A user made only of whitespace counts as absent, and then no user or password
            // element is written. The password is trimmed and passed to
            // appendChildPasswordElement, and any failure there is wrapped in
            // MarshallingException.
            String user = builder.getUser();
            if (user != null)
                user = user.trim();
            if (user != null && user.length() > 0)
            {
                appendChildTextElement(result,USER, user);
                try {
                    String password = builder.getPassword();
                    if (password != null) {
                        password = password.trim();
                        appendChildPasswordElement(result,PASSWORD, password);
                    }
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }
        }
        return result;
    }
    @Override
    public Object unmarshal(Element element) throws MarshallingException {

        // A null element returns null without any validation.
        ShellScriptBuilder result = null;
        // Field metadata used to set ShellScriptBuilder fields by name, so the strings passed
        // below must match its declared field names.
        ClassMetaData<ShellScriptBuilder> md = ClassMetaData.get(ShellScriptBuilder.class);

        // Check the XML Element is of the right type
        if (element != null) {
            // Both this tag check and the class-name check below must pass before the cast to
            // ShellScriptBuilder.
            if (!"builder".equals(element.getTagName())) {
                throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " + ShellScriptBuilder.class.getName());
            }
            String className = element.getAttribute("class");
            // TODO: Should we check for a sub-type if a different class was returned?
            // If not, then this test won't work if the import was done with a subclass
            if (!ShellScriptBuilder.class.getName().equals(className)) {
                throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " + ShellScriptBuilder.class.getName());
            }

            result = (ShellScriptBuilder)super.unmarshal(element);
            injectChildElementText(element, INTERPRETER, result, md.getFieldMetaData("interpreter"));
            // Injection bypasses setCommandLine, so unmarshalling does not call setDirty.
            md.injectFieldValue(result, "commandLine", DOMUtils.getFirstChildText(element, COMMAND_LINE));
            boolean daemon;
            // Same rule as the importer: if either close-streams or daemon reads "true" in any
            // case, the flag is set, so close-streams "true" alone yields true.
            daemon = Boolean.valueOf(DOMUtils.getFirstChildText(element, CLOSE_STREAMS));
            daemon = daemon || Boolean.valueOf(DOMUtils.getFirstChildText(element, DAEMON));
            md.injectFieldValue(result, "daemon", daemon);

            md.injectFieldValue(result, "outputFile", DOMUtils.getFirstChildText(element, OUTPUT_FILE));
            
            Element userElement = DOMUtils.getFirstChild(element,USER);
            if (userElement != null)
            {
                String user = DOMUtils.getChildText(userElement);
                if (user != null)
                    user = user.trim();
                if (user != null && user.length() > 0)
                {
                    md.injectFieldValue(result, "user", user);
                    // The password is looked up only after a non-blank user is injected, and it is
                    // decrypted from the trimmed text, with decryption errors becoming
                    // MarshallingException.
                    Element passwordElement = DOMUtils.getFirstChild(element, PASSWORD);
                    if (passwordElement != null) {
                        String password = DOMUtils.getChildText(passwordElement);
                        if (password != null) {
                            password = password.trim();
                            try {
                                md.injectFieldValue(result, "password", CryptStringUtil.decrypt(password));
                            }
                            catch (Exception e) {
                                throw new MarshallingException(e);
                            }
                        }
                    }
                }
            }            
        }
        
        return result;
    }

    }
