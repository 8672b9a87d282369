/*
 * Holds a transition name and a list of name=value option strings on top of what
 * ResolveIssueIntegration keeps. The setters call setDirty only when the stored value changes. The
 * option methods are synchronized on the instance. duplicateCommonAttributes lets the superclass
 * copy its own fields first, then copies the transition name and options onto the target
 * integration.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class TeamTrackTransitionIssueIntegration<T extends TeamTrackTransitionIssueIntegration>
        extends ResolveIssueIntegration<T> {

    /**
     * Serialization constant
     */
    private static final long serialVersionUID = 1320055524741896440L;

    private List<String> options = new ArrayList<String>();

    private String transitionName = null;

    /**
     * Adds an option of the form name=value; other values are ignored.
     */
    public synchronized void addOptions(String option) {
        // For example, "a=b" and "a==" are accepted, while null, "", "=b" (equals sign at index 0)
        // and "ab" are rejected. A rejected value leaves the dirty flag untouched.
        if (option != null && option.length() > 0  && option.indexOf("=") > 0) {
            setDirty();
            this.options.add(option);
        }
    }

    public synchronized List<String> getOptions() {
        // Returns the live internal list rather than a copy, so a caller changing it bypasses
        // setDirty.
        return options;
    }

    public synchronized void resetOptions() {
        if (this.options.size() > 0) {
            setDirty();
            this.options.clear();
        }
    }

    public synchronized void setOptions(List<String> options) {
        // Copying first means a call such as setOptions(getOptions()) on the same object still has
        // its entries after resetOptions clears the internal list.
        options = (options == null) ? null : new ArrayList<String>(options);
        resetOptions();

        if (options != null) {
            for (String option : options) {
                addOptions(option);
            }
        }
    }

    public String getTransitionName() {
        return transitionName;
    }

    public void setTransitionName(String transitionName) {
        if (!ObjectUtil.isEqual(getTransitionName(), transitionName)) {
            setDirty();
            this.transitionName = transitionName;
        }
    }

    @Override
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);

        integration.setTransitionName(getTransitionName());
        integration.setOptions(getOptions());

        return integration;
    }
}
