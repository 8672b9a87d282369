package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;

/**
 * A named link from a build life to a URL, such as a report or an external system page, with an
 * optional description. The DAO injects the fields "url", "name" and "description" directly.
 */
public class BuildLifeLink extends AbstractPersistentDependent {
    private static final long serialVersionUID = 4113950728311276158L;

    private String url = null;
    private String name = null;
    private String description = null;


    /**
     * Leaves every field null, for the DAO to fill in.
     */
    protected BuildLifeLink() {}

    /**
     * @param url the URL the link points to
     * @param name the display name of the link
     */
    public BuildLifeLink(String url, String name) {
        this(url, name, null);
    }

    /**
     * @param url the URL the link points to
     * @param name the display name of the link
     * @param description the description of the link
     */
    public BuildLifeLink(String url, String name, String description) {
        this.url = url;
        this.name = name;
        this.description = description;
    }


    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
