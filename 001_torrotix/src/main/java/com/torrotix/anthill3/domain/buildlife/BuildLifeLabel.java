package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.label.Label;
import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The BuildLifeLabel represents a label applied to a build life.  In
 * addition to linking a label with a build life, this class also contains
 * who assigned the label and when it was assigned.
 */
public class BuildLifeLabel
        extends AbstractPersistentDependent
        implements Comparable<BuildLifeLabel> {

    private static final long serialVersionUID = 1L;

    // Instance Variables
    private transient Label label;
    /**
     * Label and user are transient. Only their handles are kept across serialization, and getLabel
     * and getUser resolve them again lazily.
     */
    protected Handle labelHandle;

    private transient User user;
    protected Handle userHandle;

    protected Date dateAssigned;

    /**
     * Constructs the BuildLife Label.<br>
     * @param buildLife The buildLife being labeled.
     * @param label the label assigned to the build life
     */
    public BuildLifeLabel(BuildLife buildLife, Label label) {
        // The build life becomes the owner, which getBuildLife casts back.
        this.setOwner(buildLife);

        this.label = label;
        labelHandle = Handle.valueOf(label);

        // The assigner is the user of the current UnitOfWork, so one must be active when a label
        // is applied.
        user = UnitOfWork.getCurrent().getUser();
        userHandle = Handle.valueOf(user);

        // The assignment time is the construction time.
        dateAssigned = new Date();
    }

    /**
     * The default constructor.<br>
     * Used only for persistence.
     */
    BuildLifeLabel() {
        // Nothing
    }

    /**
     *
     * @return the buildLife that has this label on it.
     */
    public BuildLife getBuildLife() {
        return (BuildLife) this.getOwner();
    }


    /**
     * @return the label assigned to the build life.
     */
    public Label getLabel() {
        if (label == null) {
            label = (Label) labelHandle.dereference();
        }

        return label;
    }

    /**
     * @return the user that assigned the label
     */
    public User getUser() {
        if (user == null) {
            user = (User) userHandle.dereference();
        }

        return user;
    }

    /**
     * @return the date that the label was assigned to the build life
     */
    public Date getAssignedDate() {
        // Returns a copy so callers cannot change the stored date. A null date stays null.
        return ObjectUtils.clone(dateAssigned);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return getLabel().getName();
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(BuildLifeLabel label) {
        // Orders by assignment date, then by label name when the dates are equal. For example, two
        // labels assigned at the same instant sort as "alpha" before "beta". A null argument sorts
        // after this label.
        int result = 0;

        if (label == null) {
            result = -1;
        }
        else {
            result = this.getAssignedDate().compareTo(label.getAssignedDate());

            if (result == 0) {
                result = this.getLabel().getName().compareTo(
                        label.getLabel().getName());
            }
        }

        return result;
    }
}
