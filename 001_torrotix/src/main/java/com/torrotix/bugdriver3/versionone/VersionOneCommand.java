package com.torrotix.bugdriver3.versionone;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.jdom.Element;

/**
 * Base of the VersionOne commands, which use the VersionOne REST data API (/rest-1.v1/Data) with
 * XML assets and basic authentication. A defect is named by its Number (such as D-01042) or by
 * its numeric id.
 */
public abstract class VersionOneCommand extends BugServerCommand {

    private static final long serialVersionUID = 1L;

    protected static final String DATA = "/rest-1.v1/Data";

    private static final String SELECT = "Number,Name,Status.Name,Description,Type.Name";

    protected VersionOneCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @return the defect's Asset element, or null when there is none
     */
    protected Element findDefect(String id) throws CommandException {
        String where = id != null && id.matches("\\d+") ? "ID='Defect:" + id + "'" : "Number='" + id + "'";
        Element assets = xml(request("GET", DATA + "/Defect?where=" + enc(where) + "&sel=" + SELECT, null, null));
        return assets.getChild("Asset");
    }

    protected Element requireDefect(String id) throws CommandException {
        Element defect = findDefect(id);
        if (defect == null) {
            throw new CommandException("Could not locate issue with id " + id);
        }
        return defect;
    }

    /**
     * @return the oid of an asset without its moment, such as Defect:1042
     */
    protected static String oid(Element asset) {
        String id = asset.getAttributeValue("id");
        int first = id == null ? -1 : id.indexOf(':');
        int second = first < 0 ? -1 : id.indexOf(':', first + 1);
        return second < 0 ? id : id.substring(0, second);
    }

    protected static String attribute(Element asset, String name) {
        for (Object o : asset.getChildren("Attribute")) {
            Element attribute = (Element) o;
            if (name.equals(attribute.getAttributeValue("name"))) {
                return attribute.getTextTrim();
            }
        }
        return null;
    }

    protected static Bug toBug(Element asset) {
        return new Bug(attribute(asset, "Number"), attribute(asset, "Name"), attribute(asset, "Type.Name"),
                attribute(asset, "Status.Name"), attribute(asset, "Description"));
    }

    /**
     * Sets an attribute on an asset being written; a null value is left out.
     */
    protected static void set(Element asset, String name, String value) {
        if (value != null) {
            asset.addContent(new Element("Attribute").setAttribute("name", name).setAttribute("act", "set")
                    .setText(value));
        }
    }

    /**
     * Relates an asset being written to another asset, given by oid or by number with the type as
     * prefix; a null or empty value is left out.
     */
    protected static void relate(Element asset, String name, String act, String type, String value) {
        if (value != null && value.trim().length() > 0) {
            String idref = value.indexOf(':') < 0 ? type + ":" + value.trim() : value.trim();
            asset.addContent(new Element("Relation").setAttribute("name", name).setAttribute("act", act)
                    .addContent(new Element("Asset").setAttribute("idref", idref)));
        }
    }

    /**
     * Posts an asset; returns the Asset element of the answer.
     */
    protected Element post(String path, Element asset) throws CommandException {
        return xml(request("POST", path, "text/xml", xmlText(asset)));
    }
}
