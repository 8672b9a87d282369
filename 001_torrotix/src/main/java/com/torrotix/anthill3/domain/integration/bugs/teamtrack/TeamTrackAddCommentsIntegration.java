/*
 * Extends the add-comments integration with a title and presets the pattern used to pick issue ids
 * out of text. The title setter changes state only on a real change, and duplication copies the
 * title once the parent has copied its own attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegration;
import com.torrotix.commons.util.ObjectUtil;

public class TeamTrackAddCommentsIntegration<T extends TeamTrackAddCommentsIntegration>
    extends AddCommentsIntegration<T> {

    private String title;

    public TeamTrackAddCommentsIntegration() {
        super();

        // The one capture group keeps only the digits, so a match on BUG123 yields 123 and the
        // prefix is dropped.
        setIssueIdPattern("(?:BUG|CHG|ENH|PRB|TSK)([0-9]+)");
    }


    /**
     * @return Returns the title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param newTitle The title to set.
     */
    public void setTitle(String newTitle) {
        // The integration is marked dirty only when the new title differs, so setting the same
        // value again leaves it clean.
        if (!ObjectUtil.isEqual(this.getTitle(), newTitle)) {
            this.setDirty();
            this.title = newTitle;
        }
    }

    protected T duplicateCommonAttributes(T dup) {
        super.duplicateCommonAttributes(dup);

        dup.setTitle(this.getTitle());

        return dup;
    }

}
