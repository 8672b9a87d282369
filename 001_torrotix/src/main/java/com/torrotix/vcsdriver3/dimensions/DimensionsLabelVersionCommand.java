/*
 * Labels a workset by creating a baseline named after the label with one dmcli CBL command,
 * optionally limited to a design part and built from a baseline template; dmcli's output is
 * printed and null returned.
 */
package com.torrotix.vcsdriver3.dimensions;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Labels the workset by creating a baseline of the label's name from it (of the design part, by
 * the baseline template, when given).
 */
public class DimensionsLabelVersionCommand extends DimensionsCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String partName;
    private String templateId;

    public DimensionsLabelVersionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // A null or empty label fails before any command line is built.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        // The label takes the product prefix under the same rule as getWorksetSpec: label "REL1"
        // with product "P" becomes "P:REL1".
        StringBuilder command = new StringBuilder("CBL \"").append(productId == null || productId.length() == 0
            || label.contains(":")
            ? label : productId + ":" + label).append("\"");
        command.append(" /WORKSET=\"").append(getWorksetSpec()).append("\"");
        // The part and template options appear only when they are non-empty. They follow the
        // workset, with each value in double quotes.
        if (partName != null && partName.length() > 0) {
            command.append(" /PART=\"").append(partName).append("\"");
        }
        if (templateId != null && templateId.length() > 0) {
            command.append(" /TEMPLATE_ID=\"").append(templateId).append("\"");
        }
        println(runDmcli(command.toString(), getWorkDirFile()));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
