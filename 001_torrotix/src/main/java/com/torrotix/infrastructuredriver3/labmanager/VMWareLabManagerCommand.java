package com.torrotix.infrastructuredriver3.labmanager;

import com.torrotix.bugdriver3.HttpServerCommand;
import com.torrotix.command.CommandException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Base of the Lab Manager commands, which call the Lab Manager SOAP service at the base URL (its
 * .asmx address). Every call carries the credentials in an AuthenticationHeader; a configuration
 * is looked up by name before it is worked on.
 */
public abstract class VMWareLabManagerCommand extends HttpServerCommand {

    private static final long serialVersionUID = 1L;

    private static final Namespace SOAP = Namespace.getNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");

    private static final String LM = "http://vmware.com/labmanager";

    private String baseUrl;
    private String username;
    private String password;
    private int timeout = 10;
    private String configurationName;

    protected VMWareLabManagerCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @param timeout connect timeout in seconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public void setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
    }

    /**
     * Checks the settings before the command is sent off.
     * @throws CommandException when the base URL is missing or malformed or no user is set
     */
    public void init() throws CommandException {
        try {
            new URL(url(""));
        }
        catch (MalformedURLException e) {
            throw new CommandException("Invalid Lab Manager URL " + baseUrl + ": " + e.getMessage(), e);
        }
        if (username == null || username.length() == 0) {
            throw new CommandException("No Lab Manager user name was set");
        }
    }

    @Override
    protected String getHttpBaseUrl() {
        return baseUrl;
    }

    @Override
    protected String getHttpUserName() {
        return username;
    }

    @Override
    protected String getHttpPassword() {
        return password;
    }

    @Override
    protected boolean isHttpBasicAuthentication() {
        return false;
    }

    @Override
    protected int getHttpTimeout() {
        return timeout > 0 ? timeout * 1000 : 0;
    }

    @Override
    protected int getHttpReadTimeout() {
        // deploying and cloning answer only when done, which takes minutes; abort breaks off
        return 0;
    }

    /**
     * Calls an operation with the given parameters.
     * @return the operation's result element, or null when it has none
     */
    protected Element soap(String operation, String... namesAndValues) throws CommandException {
        Namespace lm = Namespace.getNamespace(LM);
        Element auth = new Element("AuthenticationHeader", lm);
        auth.addContent(new Element("username", lm).setText(username));
        auth.addContent(new Element("password", lm).setText(password == null ? "" : password));
        Element op = new Element(operation, lm);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            op.addContent(new Element(namesAndValues[i], lm).setText(namesAndValues[i + 1]));
        }
        Element envelope = new Element("Envelope", SOAP);
        envelope.addContent(new Element("Header", SOAP).addContent(auth));
        envelope.addContent(new Element("Body", SOAP).addContent(op));
        Answer answer = call("POST", "", "text/xml", xmlText(envelope));
        Element body = answer.body.length() == 0 ? null : xml(answer.body).getChild("Body", SOAP);
        Element fault = body == null ? null : body.getChild("Fault", SOAP);
        if (fault != null) {
            throw new CommandException("Lab Manager " + operation + " failed: " + fault.getChildText("faultstring"));
        }
        if (!answer.isOk() || body == null) {
            throw new CommandException("Lab Manager answered " + operation + " with status " + answer.status
                    + ": " + shorten(answer.body));
        }
        Element response = body.getChild(operation + "Response", lm);
        return response == null ? null : response.getChild(operation + "Result", lm);
    }

    /**
     * @return the id of the configuration with the given name
     */
    protected String getConfigurationId(String name) throws CommandException {
        Element config = soap("GetSingleConfigurationByName", "name", name);
        String id = config == null ? null : config.getChildText("id", Namespace.getNamespace(LM));
        if (id == null || id.length() == 0) {
            throw new CommandException("Lab Manager has no configuration named " + name);
        }
        return id;
    }
}
