/*
 * Compares and walks the dependency build lives of a BuildLife. getDependencyChanges keys the
 * current and previous dependencies by their Codestation project and splits the keys into
 * additions, removals and ID changes, which it returns sorted by name. getDependenciesRecursively
 * gathers transitive dependencies into one set. getDependencyGraph builds a TableDisplayableGraph
 * with arcs from each dependent to its dependencies, and convertGraphToProjectMap walks such a
 * graph from its source vertices to group build lives by project. Every method is static and they
 * share no state.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.commons.dag.Graph;
import com.torrotix.commons.dag.TableDisplayableGraph;
import com.torrotix.commons.dag.Vertex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Helper class for working with BuildLife dependencies.
 */
public final class DependencyHelper {
    
    /**
     * One difference between two dependency sets. The constructor is private, so instances are
     * made only in getDependencyChanges, which sets the fields directly. An addition carries only
     * currentBuildLife, a removal only prevBuildLife, and a change carries both.
     */
    public static class DependencyChange 
    implements Comparable, Serializable {
        private static final long serialVersionUID = 1L;
        
        /**
         * The three distinct values tell the kind of change apart and are tested by isAddition,
         * isChange and isRemoval.
         */
        private static final int ADDITION = 1;
        private static final int CHANGE = 0;
        private static final int REMOVAL = -1;
        
        /**
         * This default is overwritten for every instance that getDependencyChanges creates.
         */
        private int changeType = CHANGE;
        private String name;
        private CodestationCompatableBuildLife currentBuildLife;
        private CodestationCompatableBuildLife prevBuildLife;
        
        private DependencyChange() {
            super();
        }
        
        public boolean isAddition() {
            return changeType == ADDITION;
        }
        
        public boolean isChange() {
            return changeType == CHANGE;
        }
        
        public boolean isRemoval() {
            return changeType == REMOVAL;
        }
        
        public String getName() {
            return name;
        }
        
        public CodestationCompatableBuildLife getCurrentBuildLife() {
            return currentBuildLife;
        }
        
        public CodestationCompatableBuildLife getPreviousBuildLife() {
            return prevBuildLife;
        }
        
        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         * 
         * Sort is by name.
         */
        public int compareTo(Object obj) {
            int result = 0;
            if (obj instanceof DependencyChange) {
                DependencyChange compObj = (DependencyChange) obj;
                // Names are compared ignoring case, and a non-DependencyChange argument yields 0.
                // Two records with the same name therefore sort as equal even when equals, which
                // checks every field case-sensitively, tells them apart.
                result = name.compareToIgnoreCase(compObj.name);
            }
            return result;
        }
        
        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof DependencyChange)) {
                return false;
            }
            
            DependencyChange compObj = (DependencyChange) obj;
            // All four fields take part here, and the same four feed hashCode, so equal objects
            // get equal hash codes.
            return (new EqualsBuilder())
                    .append(name, compObj.name)
                    .append(changeType, compObj.changeType)
                    .append(currentBuildLife, compObj.currentBuildLife)
                    .append(prevBuildLife, compObj.prevBuildLife)
                    .isEquals();
        }
        
        /**
         * @see java.lang.Object#hashCode()
         */
        public int hashCode() {
            return (new HashCodeBuilder())
                    .append(name)
                    .append(changeType)
                    .append(currentBuildLife)
                    .append(prevBuildLife)
                    .toHashCode();
        }
    }
    
    /**
     * Gets the dependency changes of this BuildLife from the previous build.
     * 
     * @return array of DependencyChanges
     */
    public static DependencyChange[] getDependencyChanges(BuildLife buildLife) {
        // getPrevBuildLife may be null, and the overload then treats the previous side as empty,
        // so every current dependency comes back as an addition.
        return getDependencyChanges(buildLife, buildLife.getPrevBuildLife());
    }
    
    /**
     * Gets the dependency changes of this BuildLife from the given previous BuildLife.
     * 
     * @return array of DependencyChanges
     */
    public static DependencyChange[] getDependencyChanges(BuildLife buildLife,
            BuildLife prevBuildLife) {
        CodestationCompatableBuildLife[] deps = buildLife.getDependencyBuildLifeArray();
        // Keyed by project, so if two dependencies share a project the later one in the array
        // replaces the earlier, and only one build life per project is compared.
        Map depMap = new HashMap();
        for (int i = 0; i < deps.length; i++) {
            depMap.put(deps[i].getCodestationProject(), deps[i]);
        }
        Map prevDepMap = new HashMap();
        // With no previous build life this map stays empty, which puts every current project into
        // addedSet and leaves removedSet and changedSet empty.
        if (prevBuildLife != null) {
            CodestationCompatableBuildLife[] prevDeps = prevBuildLife.getDependencyBuildLifeArray();
            for (int i = 0; i < prevDeps.length; i++) {
                prevDepMap.put(prevDeps[i].getCodestationProject(), prevDeps[i]);
            }
        }
        
        // Set arithmetic on the project keys. For example, current {A, B} and previous {B, C} give
        // added {A}, removed {C} and common {B}.
        Set addedSet = new HashSet();
        addedSet.addAll(depMap.keySet());
        addedSet.removeAll(prevDepMap.keySet());
        
        Set removedSet = new HashSet();
        removedSet.addAll(prevDepMap.keySet());
        removedSet.removeAll(depMap.keySet());
        
        Set changedSet = new HashSet();
        changedSet.addAll(depMap.keySet());
        changedSet.retainAll(prevDepMap.keySet());
        
        List depChangeList = new ArrayList();
        Iterator addedItr = addedSet.iterator();
        while (addedItr.hasNext()) {
            CodestationCompatableProject project = (CodestationCompatableProject) addedItr.next();
            CodestationCompatableBuildLife depBuildLife =
                (CodestationCompatableBuildLife) depMap.get(project);
            DependencyChange change = new DependencyChange();
            change.changeType = DependencyChange.ADDITION;
            change.name = project.getName();
            change.currentBuildLife = depBuildLife;
            depChangeList.add(change);
        }
        Iterator removedItr = removedSet.iterator();
        while (removedItr.hasNext()) {
            CodestationCompatableProject project = (CodestationCompatableProject) removedItr.next();
            CodestationCompatableBuildLife depBuildLife =
                (CodestationCompatableBuildLife) prevDepMap.get(project);
            DependencyChange change = new DependencyChange();
            change.changeType = DependencyChange.REMOVAL;
            change.name = project.getName();
            change.prevBuildLife = depBuildLife;
            depChangeList.add(change);
        }
        Iterator changedItr = changedSet.iterator();
        while (changedItr.hasNext()) {
            CodestationCompatableProject project = (CodestationCompatableProject) changedItr.next();
            CodestationCompatableBuildLife depBuildLife =
                (CodestationCompatableBuildLife) depMap.get(project);
            CodestationCompatableBuildLife prevDepBuildLife =
                (CodestationCompatableBuildLife) prevDepMap.get(project);
            // A project present on both sides is reported only when its build life ID differs, so
            // an unchanged dependency yields no record.
            if (!depBuildLife.getId().equals(prevDepBuildLife.getId())) {
                DependencyChange change = new DependencyChange();
                change.changeType = DependencyChange.CHANGE;
                change.name = project.getName();
                change.currentBuildLife = depBuildLife;
                change.prevBuildLife = prevDepBuildLife;
                depChangeList.add(change);
            }
        }
        
        // The sets iterate in no fixed order, so this sort by compareTo gives a case-insensitive
        // name order, with additions, removals and changes interleaved.
        Collections.sort(depChangeList);
        return (DependencyChange[])
                depChangeList.toArray(new DependencyChange[depChangeList.size()]);
    }
    
    /**
     * Lists all the BuildLives that are dependencies of a BuildLife, cannot be null.
     * 
     * @param buildLife BuildLife, not null
     * @return set of all BuildLives that the buildlife depends on.
     */
    public static Set<CodestationCompatableBuildLife> getDependenciesRecursively(
            BuildLife buildLife) {
        Set<CodestationCompatableBuildLife> depBuildLifeSet =
                new HashSet<CodestationCompatableBuildLife>();
        // The root itself is never added unless it also shows up as someone's dependency.
        getDependenciesRecursively(buildLife, depBuildLifeSet);
        return depBuildLifeSet;
    }
    
    /**
     * Populates the result set with all the BuildLives that are dependencies of the BuildLife.
     * 
     * @param buildLife BuildLife
     * @param buildLifeSet empty set, not null
     */
    private static void getDependenciesRecursively(BuildLife buildLife,
            Set<CodestationCompatableBuildLife> buildLifeSet) {
        // A dependency is added to the set only after its own subtree has been walked. A build
        // life reached a second time, as in a diamond A→B→D and A→C→D, is then found here and D's
        // subtree is not walked again.
        if (!buildLifeSet.contains(buildLife)) {
            for (CodestationCompatableBuildLife depBuildLife : buildLife
                    .getDependencyBuildLives()) {
                // Only BuildLife instances are descended into. Any other
                // CodestationCompatableBuildLife is recorded as a leaf.
                if (depBuildLife instanceof BuildLife) {
                    getDependenciesRecursively((BuildLife)depBuildLife, buildLifeSet);
                }
                buildLifeSet.add(depBuildLife);
            }
        }
    }
    
    /**
     * Gets a dependency graph from a BuildLife.
     * 
     * Each BuildLife is represented by at most one vertex.
     * 
     * @param buildLife BuildLife, not null
     * @return TableDisplayableGraph of the BuildLife's dependencies
     */
    public static TableDisplayableGraph getDependencyGraph(BuildLife buildLife) {
        TableDisplayableGraph graph = new TableDisplayableGraph();
        // The root vertex must exist before addDependenciesToGraph adds arcs from it.
        graph.createVertex(buildLife);
        addDependenciesToGraph(buildLife, graph);
        // Called only after every vertex and arc is in place.
        graph.calculateVertexSpacing();
        return graph;
    }
    
    private static void addDependenciesToGraph(CodestationCompatableBuildLife buildLife, Graph graph) {
        for (CodestationCompatableBuildLife dep : buildLife.getDependencyBuildLifeArray()) {
            // A dependency shared by several dependents gets a vertex and a recursive walk only
            // the first time it is met.
            if (!graph.contains(dep)) {
                //we just created it, now we must recurse into the dep and add more
                graph.createVertex(dep);
                addDependenciesToGraph(dep, graph);
            }
            // The arc is added even when the vertex already existed, so every
            // dependent-to-dependency edge is kept. In a diamond, D gets one vertex with arcs from
            // both B and C.
            graph.addArc(buildLife, dep);
        }
    }
    
    /**
     * Converts a dependency graph to a map of Projects to lists of BuildLives for that Project.
     * 
     * @param graph, not null
     * @return Map of Projects, not null
     */
    public static Map<CodestationCompatableProject, List<CodestationCompatableBuildLife>>
            convertGraphToProjectMap(Graph graph) {
        
        Map<CodestationCompatableProject, List<CodestationCompatableBuildLife>> map =
                new HashMap<CodestationCompatableProject, List<CodestationCompatableBuildLife>>();
                
        // The walk starts from the vertices the graph reports as sources, so anything reachable
        // only from elsewhere is left out.
        Vertex[] sources = graph.getSourceVertexArray();
        for (Vertex vertex : sources) {
            addVertexToMap(vertex, map);
        }
        return map;
    }
    
    private static void addVertexToMap(Vertex vertex,
            Map<CodestationCompatableProject, List<CodestationCompatableBuildLife>> map) {
        // Each vertex must carry a CodestationCompatableBuildLife as its data, or this cast throws
        // ClassCastException.
        CodestationCompatableBuildLife buildLife = (CodestationCompatableBuildLife) vertex.getData();
        CodestationCompatableProject project = buildLife.getCodestationProject();
        
        // Lists are created on first sight of a project and keep first-seen order. The contains
        // check below keeps each build life once per project.
        List<CodestationCompatableBuildLife> buildLifeList = map.get(project);
        if (buildLifeList == null) {
            buildLifeList = new ArrayList<CodestationCompatableBuildLife>();
            map.put(project, buildLifeList);
        }
        if (!buildLifeList.contains(buildLife)) {
            buildLifeList.add(buildLife);
        }
        
        // Children are visited with no record of earlier visits, so a vertex reachable along
        // several paths is walked once per path. Only the contains check keeps duplicates out of
        // the lists.
        Vertex[] childArray = vertex.getOutgoingArcsVertexArray();
        for (Vertex child : childArray) {
            addVertexToMap(child, map);
        }
    }
    
    /**
     * disabled constructor
     */
    private DependencyHelper() {
        super();
    }
}
