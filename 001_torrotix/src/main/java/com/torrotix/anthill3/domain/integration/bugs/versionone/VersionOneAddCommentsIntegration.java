package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * VersionOneAddCommentsIntegration holds the information needed to add a comment to a version one ticket.
 */
public class VersionOneAddCommentsIntegration<T extends VersionOneAddCommentsIntegration>
    extends AddCommentsIntegration<T> {

    private String title;


    /**
     * Constructor.
     */
    public VersionOneAddCommentsIntegration() {
        super();
    }


    /**
     * The title to search the version one for
     * @return title
     */
    public String getTitle() {
        return title;
    }


    /**
     * The title to search the version one for
     * @param title
     */
    public void setTitle(String title) {
        // The object is marked dirty only when ObjectUtil.isEqual reports a different title.
        if (!ObjectUtil.isEqual(getTitle(), title)) {
            setDirty();
            this.title = title;
        }
    }


    /**
     * The title is copied after the parent's attributes. Any new field must be copied here too, or
     * duplicates lose it.
     */
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);

        integration.setTitle(getTitle());

        return integration;
    }
}
