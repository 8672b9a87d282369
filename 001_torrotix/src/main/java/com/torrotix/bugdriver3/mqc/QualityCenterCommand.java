package com.torrotix.bugdriver3.mqc;

import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Base of the Quality Center commands, which use the ALM REST API below the server URL (such as
 * http://host:8080/qcbin): they sign in at /authentication-point/authenticate with basic
 * authentication, keep the session cookie, and read and write defect entities as XML under
 * /rest/domains/{domain}/projects/{project}/defects.
 */
public abstract class QualityCenterCommand extends BugServerCommand {

    private static final long serialVersionUID = 1L;

    private VString project;
    private VString domain;

    protected QualityCenterCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setProject(VString project) {
        this.project = project;
    }

    public void setDomain(VString domain) {
        this.domain = domain;
    }

    protected void authenticate() throws CommandException {
        request("GET", "/authentication-point/authenticate", null, null);
    }

    protected String defectsPath() {
        return "/rest/domains/" + enc(domain == null ? null : domain.getResolvedStr())
                + "/projects/" + enc(project == null ? null : project.getResolvedStr()) + "/defects";
    }

    /**
     * @return the field values of an entity answer
     */
    protected static Map<String, String> fields(Element entity) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Element fields = entity.getChild("Fields");
        if (fields != null) {
            for (Object o : fields.getChildren("Field")) {
                Element field = (Element) o;
                result.put(field.getAttributeValue("Name"), field.getChildText("Value"));
            }
        }
        return result;
    }

    /**
     * @return a defect entity with the given fields; null values are left out
     */
    protected static Element entity(Map<String, String> values) {
        Element fields = new Element("Fields");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                Element field = new Element("Field").setAttribute("Name", entry.getKey());
                field.addContent(new Element("Value").setText(entry.getValue()));
                fields.addContent(field);
            }
        }
        return new Element("Entity").setAttribute("Type", "defect").addContent(fields);
    }

    protected static Map<String, String> map(String... namesAndValues) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            result.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return result;
    }
}
