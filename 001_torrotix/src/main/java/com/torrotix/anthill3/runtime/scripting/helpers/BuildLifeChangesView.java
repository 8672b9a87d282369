package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLifeStamp;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A serializable view of {@link com.torrotix.anthill3.domain.buildlife.BuildLife build life} related to
 * the version control system's {@link com.torrotix.vcsdriver3.ChangeSet change sets} that were
 * part in creating a build life. A build life can have one or more change logs. For this reason
 * BuildLifeChanges also exposes a {@code ChangeSet change sets} that have been aggregated into a
 * single collection. This merged view may be useful in cases where processing the change sets does
 * not take into account it's originating checkout.
 */
public final class BuildLifeChangesView
    implements Serializable
{
    /**
     * Copies the argument before wrapping it, so later changes to the caller's list never show
     * through this view. A null argument becomes the shared empty list, which is why changeLogs is
     * never null.
     */
    private static <T> List<T> immutableList(List<? extends T> list)
    {
        List<T> result = Collections.emptyList();
        if (list != null)
        {
            result = Collections.unmodifiableList(new ArrayList<T>(list));
        }
        return result;
    }
    
    /**
     * Merges the change sets of all change logs into a single list, dropping duplicates.
     *
     * @param changeLogs the logs to merge into a single list.
     * @return mutable list of distinct change set instances, in no particular order.
     */
    private static List<ChangeSet> mergeLogs(List<ChangeLog> changeLogs)
    {
        // Change sets that are equal across different logs collapse into one entry here. The set
        // loses any order, so getChangeSets sorts the result afterwards.
        Set<ChangeSet> changeSets = new HashSet<ChangeSet>();
        for (ChangeLog log : changeLogs)
        {
            changeSets.addAll(log.getChangeSetList());
        }
        // Returns a fresh mutable ArrayList because getChangeSets sorts it in place before making
        // it unmodifiable.
        return new ArrayList<ChangeSet>(changeSets);
    }

    /**
     * Marker value for identifying different versions of this class for serialization purposes.
     */
    private static final long serialVersionUID = 609515931078695808L;

    /**
     * Identifies which build life this view is associated to.
     */
    private final long id;

    /**
     * Build life stamp value. Null when no stamp was given.
     */
    private final String stamp;

    /**
     * Name of the project that this build life is associated. This name will never be null.
     */
    private final String projectName;

    /**
     * The name of the originating workflow context. This name will never be null.
     */
    private final String workflowName;

    /**
     * The change logs of the build life. Can be empty, never null.
     */
    private final List<ChangeLog> changeLogs;

    /**
     * Merged view of {@code changeLogs change sets}. See {@link #mergeLogs(List) mergeLogs} for
     * additional details.
     */
    private transient List<ChangeSet> changeSets;

    /**
     * Creates a new change sets view.
     *
     * @param id identifier of the specific build life.
     * @param stamp the build life stamp. May be null.
     * @param projectName name of the project that this information is associated.
     * @param workflowName name of the originating workflow context.
     * @param changeLogs the change logs of this class. May be null.
     * @throws NullPointerException if either {@code projectName} or {@code workflowName} are null.
     */
    BuildLifeChangesView( long id,
                          BuildLifeStamp stamp,
                          String projectName,
                          String workflowName,
                          List<ChangeLog> changeLogs )
    {
        if (projectName == null)
        {
            throw new NullPointerException("projectName");
        }
        if (workflowName == null)
        {
            throw new NullPointerException("workflowName");
        }
        this.id = id;
        // Only the stamp's string value is kept, so the serialized form holds a String rather than
        // the stamp object. A null stamp stays null.
        this.stamp = stamp != null ? stamp.getStampValue() : null;
        this.projectName = projectName;
        this.workflowName = workflowName;
        // Copied and frozen here, so equals and hashCode can rely on the list not changing after
        // construction.
        this.changeLogs = immutableList(changeLogs);
    }

    /**
     * Gets the ID of the build life that this class is associated to.
     *
     * @return number that identifies the related build life.
     */
    public long getId()
    {
        return id;
    }

    /**
     * Gets the stamp identifying the build that is relative to this view.
     *
     * @return a build identity. Can be null.
     */
    public String getStamp()
    {
        return stamp;
    }

    /**
     * Gets the name of the project this view is associated to.
     *
     * @return name of the project this view is associated to.
     */
    public String getProjectName()
    {
        return projectName;
    }

    /**
     * Gets the name of the originating workflow context.
     *
     * @return name of the workflow context. Will never be null.
     */
    public String getWorkflowName()
    {
        return workflowName;
    }

    /**
     * Gets the list of change logs instances from the source control used to construct the related
     * build life.
     *
     * @return immutable list of change logs. There is no guarantee that the returned list is sorted
     * in any way.
     */
    public List<ChangeLog> getChangeLogs()
    {
        return changeLogs;
    }

    /**
     * Gets the change logs instances from the source control used to construct the related build
     * life. Provided for the cases where working with native arrays is easier than native JDK
     * collections. Similar to {@link #getChangeLogs()} in that the same ChangeLog instances are
     * present in both.
     *
     * @return a native array of change logs instances with the items returned from getChangeLogs().
     */
    public ChangeLog[] getChangeLogArray()
    {
        // Each call builds a new array, so changing its elements leaves the list untouched. An
        // empty log list gives an empty array.
        return changeLogs.toArray(new ChangeLog[changeLogs.size()]);
    }

    /**
     * Gets the change sets from {@link #getChangeLogs() change logs}. Useful for when there is no
     * concerns regarding which source code control or dependency context the change set is related
     * to. The list is guaranteed to be immutable and sorted using {@link ChangeSet#compareTo(Object)
     * change sets compareTo method}.
     *
     * @return immutable list of aggregated change sets from all change logs.
     */
    public List<ChangeSet> getChangeSets()
    {
        // The field is transient, so it is null both before the first call and after
        // deserialization. In either case it is rebuilt here from changeLogs.
        if (changeSets == null)
        {   // Lazily merge, sort and freeze the change sets
            changeSets = mergeLogs(getChangeLogs());
            // Sorting must happen before the list is wrapped, because an unmodifiable list rejects
            // the in-place sort. The sort uses ChangeSet's natural ordering.
            Collections.sort(changeSets);
            changeSets = Collections.unmodifiableList(changeSets);
        }
        return changeSets;
    }

    /**
     * Gets the change sets from {@link #getChangeLogs() change logs}. Provided for the cases where
     * working with native arrays is easier then native JDK collections.
     *
     * @return a new array with the items returned from getChangeSets().
     */
    public ChangeSet[] getChangeSetArray()
    {
        List<ChangeSet> sets = getChangeSets();
        // Like getChangeLogArray, this returns a new array filled from the sorted, merged list on
        // every call.
        return sets.toArray(new ChangeSet[sets.size()]);
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        // Requires the exact same class, so a null or any other type is never equal.
        if (obj != null && obj.getClass() == getClass())
        {
            BuildLifeChangesView rhs = (BuildLifeChangesView) obj;
            // The stamp and the derived change sets are left out, so two views that differ only in
            // stamp are equal. hashCode uses the same four fields to stay consistent with this.
            result = id == rhs.id
                && projectName.equals(rhs.projectName)
                && workflowName.equals(rhs.workflowName)
                && changeLogs.equals(rhs.changeLogs);
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        int result = 293991;
        // Folds the high 32 bits of the id into the low 32 bits. For example, id = 2^32 + 5 gives
        // (int) (0x100000005 ^ 1) = 4.
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + projectName.hashCode();
        result = 31 * result + workflowName.hashCode();
        result = 31 * result + changeLogs.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        // Prints the number of change logs, not their content. For example, id 42 with two logs
        // gives "42 <project> <workflow> 2".
        return id + " " + projectName + " " + workflowName + " " + changeLogs.size();
    }
}
