/*
 * Groups build lives by the repository change set they contain, so each view pairs one change set
 * with every input build life that carries it. getViews builds one view per distinct change set
 * through a HashMap and adds build lives to it. Equality, hash code and ordering all depend on the
 * change set alone. The build life set is transient, so a deserialized view keeps its change set
 * but starts with an empty build life set.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeChangeSet;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChangeSetBuildLifeView
    implements Serializable, Comparable<ChangeSetBuildLifeView> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Example: build life 1 holds change set X, and build life 2 holds X and Y. The result is a
     * view of X with {1, 2} and a view of Y with {2}. The array order is unspecified, and callers
     * sort it.
     */
    protected static ChangeSetBuildLifeView[] getViews(BuildLife[] buildLives) {
        Map<RepositoryChangeSet, ChangeSetBuildLifeView> changeSet2view = 
            new HashMap<RepositoryChangeSet, ChangeSetBuildLifeView>();
        
        for (BuildLife buildLife : buildLives) {
            BuildLifeChangeSet[] buildLifeChangeSets = buildLife.getChangeSetArray();
            for (BuildLifeChangeSet buildLifeChangeSet : buildLifeChangeSets) {
                RepositoryChangeSet changeSet = buildLifeChangeSet.getChangeSet();
                ChangeSetBuildLifeView view = changeSet2view.get(changeSet);
                if (view == null) {
                    view = new ChangeSetBuildLifeView(changeSet);
                    changeSet2view.put(changeSet, view);
                }
                view.addBuildLife(buildLife);
            }
        }
        
        Collection<ChangeSetBuildLifeView> views = changeSet2view.values();
        return views.toArray(new ChangeSetBuildLifeView[views.size()]);
    }
    
    private final RepositoryChangeSet changeSet;
    private transient Set<BuildLife> buildLifeSet = new HashSet<BuildLife>();
    
    /**
     * Field initializers do not run during deserialization, so without this step buildLifeSet
     * would be null after readObject.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        buildLifeSet = new HashSet<BuildLife>();
    }
    
    /**
     * Rejects null because equals, hashCode, toString and compareTo all dereference changeSet.
     */
    ChangeSetBuildLifeView(RepositoryChangeSet changeSet) {
        if (changeSet == null) {
            throw new NullPointerException("ChangeSet is required");
        }
        
        this.changeSet = changeSet;
    }
    
    public RepositoryChangeSet getChangeSet() {
        return changeSet;
    }
    
    /**
     * Returns a new list sorted by name with Persistent.NameComparator; changing it does not
     * affect the view.
     */
    public List<BuildLife> getBuildLives() {
        List<BuildLife> blList = new ArrayList<BuildLife>();
        blList.addAll(buildLifeSet);
        Collections.sort(blList, new Persistent.NameComparator());
        return blList;
    }

    protected void addBuildLife(BuildLife buildLife) {
        buildLifeSet.add(buildLife);
    }

    /**
     * Unlike getBuildLives, this array is unsorted and follows the set's hash order.
     */
    public BuildLife[] getBuildLifeArray() {
        return buildLifeSet.toArray(new BuildLife[buildLifeSet.size()]);
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        // Requires the exact same class; a null or a different type gives false.
        if ((obj != null) && (obj.getClass() == getClass())) {
            ChangeSetBuildLifeView view = (ChangeSetBuildLifeView) obj;
            result = changeSet.equals(view.getChangeSet());
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        int result = 8 * changeSet.hashCode();
        return result;
    }
    
    @Override
    public String toString() {
        return changeSet.toString();
    }

    public int compareTo(ChangeSetBuildLifeView view) {
        return getChangeSet().compareTo(view.getChangeSet());
    }

}
