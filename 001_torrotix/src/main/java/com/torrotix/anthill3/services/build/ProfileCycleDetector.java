/*
 * Searches breadth-first outward from a root profile's dependency cache, following each cache's
 * direct push targets and pulling caches, for the shortest chain that leads back to the root. The
 * search runs once in the constructor and stores its answer. findShortestSelfTrigger returns that
 * path, starting and ending with the root, or null when no chain returns. Each node links only to
 * its parent, so a path is rebuilt only once a cycle is found.
 */
package com.torrotix.anthill3.services.build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Uses a BFS to detect a self triggering profile upstream of the root profile.
 * 
 */
public class ProfileCycleDetector {

    ProfileDependencyCache root;
    private static class Node {
        final Node path;
        final ProfileDependencyCache cache;
        final int depth;

        public Node(ProfileDependencyCache cache) {
            this(null, cache);
        }

        public Node(Node parentPath, ProfileDependencyCache cache) {
            this.path = parentPath;
            this.cache = cache;
            // The root has depth 1, so depth counts the caches on the path. getPathFromRoot sizes
            // its list to depth + 1 to leave room for the closing root appended afterwards.
            this.depth = (parentPath == null) ? 1 : parentPath.getDepth() + 1;
        }

        public ProfileDependencyCache getCache() {
            return cache;
        }

        public List<ProfileDependencyCache> getPathFromRoot() {
            final List<ProfileDependencyCache> pathList = new ArrayList<ProfileDependencyCache>(getDepth() + 1);
            addPathElements(pathList);
            return pathList;
        }

        protected void addPathElements(List<ProfileDependencyCache> pathList) {
            // Recursing into the parent before adding this cache puts the root first and this node
            // last.
            if (path != null) {
                path.addPathElements(pathList);
            }
            pathList.add(cache);
        }

        public int getDepth() {
            return depth;
        }
    }

    List<ProfileDependencyCache> shortestLoop = null;

    public ProfileCycleDetector(ProfileDependencyCache cache) {
        this.root = cache;
        breadthFirstSearchForShortestLoop();
    }

    public List<ProfileDependencyCache> findShortestSelfTrigger() {
        return this.shortestLoop;
    }

    protected void breadthFirstSearchForShortestLoop() {
        // The root is never put in visited, but any edge back to it ends the search before the
        // visited check, so it is never queued twice.
        final Set<ProfileDependencyCache> visited = new HashSet<ProfileDependencyCache>();
        final Queue<Node> nodesToProcess = new LinkedList<Node>();

        nodesToProcess.add(new Node(root));

        while (!nodesToProcess.isEmpty()) {

            // FIFO order handles every path of length n before any of length n+1, so the first
            // return to the root found is a shortest one.
            Node currentNode = nodesToProcess.remove();

            final ProfileDependencyCache currentCache = currentNode.getCache();

            // A set, so a cache that is both pushed to and pulling is examined only once for this
            // node.
            final Set<ProfileDependencyCache> upstreamTriggering = new HashSet<ProfileDependencyCache>();

            // Upstream Triggering: Push Triggers & Pull Triggers of pulling by these triggered profiles.
            currentCache.getDirectCachesToPush(upstreamTriggering);
            currentCache.getDirectPullingCaches(upstreamTriggering);

            for (ProfileDependencyCache willTrigger : upstreamTriggering) {
                // If we have found a cycle, reconstruct the triggered list, then return
                if (ObjectUtils.equals(root, willTrigger)) {
                    // Example: root A pushes B and B pushes A. Node A at depth 1 queues B at depth
                    // 2. Processing B finds A, giving [A, B] plus A, that is [A, B, A].
                    shortestLoop = currentNode.getPathFromRoot();
                    shortestLoop.add(willTrigger);
                    return;
                }

                // Don't revisit a node already reached from a different branch.
                if (!visited.contains(willTrigger)) {
                    Node newNode = new Node(currentNode, willTrigger);
                    nodesToProcess.add(newNode);
                    // Marked when queued, not when processed, so each cache enters the queue at
                    // most once even when several branches reach it.
                    visited.add(willTrigger);
                }
            }
        }
    }

    public String cycleToString(List<ProfileDependencyCache> cycle) {
        final StringBuilder msg = new StringBuilder();

        for (ProfileDependencyCache c : cycle) {
            // True only for the first element, since every pass appends text. Each profile goes on
            // its own tab-indented line, and every line after the first starts with an arrow, e.g.
            // A, then -> B, then -> A.
            boolean first = (msg.length() == 0);
            msg.append("\n\t ");
            if (!first) {
                msg.append("-> ");
            }
            msg.append(c.getName());
            msg.append(" ( profile id: ").append(c.getProcessHandle().getId()).append(")");

        }
        return msg.toString();
    }
}
