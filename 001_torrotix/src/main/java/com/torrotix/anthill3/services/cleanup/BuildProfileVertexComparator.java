/*
 * Orders build-profile graph vertices by project name, then by workflow name. Missing values sort
 * first: a null vertex, a vertex with no profile, a missing named handle or a null name comes
 * before a present one, and two missing values compare equal. Each missing-value case logs a
 * warning through the cleanup service logger. The cleanup runnable sorts each round of source
 * vertices with it, so profiles freed in the same round are cleaned in name order.
 */
package com.torrotix.anthill3.services.cleanup;

import com.torrotix.anthill3.domain.persistent.NamedHandle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.commons.dag.Vertex;

import java.util.Comparator;

class BuildProfileVertexComparator implements Comparator<Vertex<BuildProfile>> {

    /**
     * Comparison is done on:
     * 1) profile project name
     * 2) profile workflow name
     * Missing vertices, profiles, handles and names sort first.
     */
    public int compare(Vertex<BuildProfile> o1, Vertex<BuildProfile> o2) {
        // Vertices are checked before getData so it is never called on null; two nulls tie, and a
        // single null sorts first.
        if (o1 == null && o2 == null) {
            return 0;
        }
        else if (o1 == null) {
            return -1;
        }
        else if (o2 == null) {
            return 1;
        }

        BuildProfile d1 = o1.getData();
        BuildProfile d2 = o2.getData();

        // A tie here returns at once, so two profile-less vertices compare equal whatever else
        // differs.
        if (d1 == null && d2 == null) {
            CleanupService.log.warn("2 vertices have no BuildProfile");

            return 0;
        }
        else if (d1 == null) {
            CleanupService.log.warn("Vertex has no BuildProfile");

            return -1;
        }
        else if (d2 == null) {
            CleanupService.log.warn("Vertex has no BuildProfile");

            return 1;
        }

        // The warnings from here on can call getId because both profiles are known to be non-null.
        NamedHandle ph1 = d1.getProjectNamedHandle();
        NamedHandle ph2 = d2.getProjectNamedHandle();
        // When both project handles are missing, this returns 0 without reaching the workflow
        // checks, so two such profiles tie even if their workflows differ.
        if (ph1 == null && ph2 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no project named handle", d1.getId()));
            CleanupService.log.warn(String.format("BuildProfile %d has no project named handle", d2.getId()));

            return 0;
        }
        else if (ph1 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no project named handle", d1.getId()));

            return -1;
        }
        else if (ph2 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no project named handle", d2.getId()));

            return 1;
        }

        String pn1 = ph1.getName();
        String pn2 = ph2.getName();
        if (pn1 == null && pn2 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no project name", d1.getId()));
            CleanupService.log.warn(String.format("BuildProfile %d has no project name", d2.getId()));

            return 0;
        }
        else if (pn1 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no project name", d1.getId()));

            return -1;
        }
        else if (pn2 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no project name", d2.getId()));

            return 1;
        }

        // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zeta" sorts
        // before "alpha" because 'Z' is 90 and 'a' is 97.
        int cmp = pn1.compareTo(pn2);
        if (cmp != 0) {
            return cmp;
        }

        NamedHandle wh1 = d1.getWorkflowNamedHandle();
        NamedHandle wh2 = d2.getWorkflowNamedHandle();
        // Workflows are compared only when project names are equal, and they use the same
        // missing-first order as projects.
        if (wh1 == null && wh2 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no workflow named handle", d1.getId()));
            CleanupService.log.warn(String.format("BuildProfile %d has no workflow named handle", d2.getId()));

            return 0;
        }
        else if (wh1 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no workflow named handle", d1.getId()));

            return -1;
        }
        else if (wh2 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no workflow named handle", d2.getId()));

            return 1;
        }

        String wn1 = wh1.getName();
        String wn2 = wh2.getName();
        if (wn1 == null && wn2 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no workflow name", d1.getId()));
            CleanupService.log.warn(String.format("BuildProfile %d has no workflow name", d2.getId()));

            return 0;
        }
        else if (wn1 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no workflow name", d1.getId()));

            return -1;
        }
        else if (wn2 == null) {
            CleanupService.log.warn(String.format("BuildProfile %d has no workflow name", d2.getId()));

            return 1;
        }

        // When both names are equal this returns 0, and Arrays.sort on objects is stable, so such
        // vertices keep the order the graph returned them in.
        return wn1.compareTo(wn2);
    }
}
