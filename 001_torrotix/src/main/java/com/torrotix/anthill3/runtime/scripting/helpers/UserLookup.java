/*
 * Static facade that scripts call to find users: by name, by name and realm, with or without case
 * sensitivity, all active users, users who can read a project, and users who committed the changes
 * behind a workflow case's build life. Each public static method delegates to a private method on
 * a single private instance, which asks the persistence factories and turns their checked
 * PersistenceException into the unchecked PersistenceRuntimeException. Several lookups drop users
 * marked deleted or inactive. The contributor lookups also gather users into a set, so each
 * appears once, and then sort them by name.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.anthill3.domain.authentication.AuthenticationRealmFactory;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSetFactory;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.vcsdriver3.XmlParsingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public final class UserLookup {
    private static Logger log = Logger.getLogger(UserLookup.class);

    /**
     * Fetched once at class load and shared by the single-name, all-users and contributor lookups;
     * the name-array lookups call UserFactory.getInstance() each time instead.
     */
    private static UserFactory userFactory = UserFactory.getInstance();

    /**
     * Sole instance; the constructor is private, so the static methods are the only way in.
     */
    private static UserLookup instance = new UserLookup();

    public static User getUserForName(String name) {
        return instance.getUserForName0(name);
    }

    public static User getUserForNameAndRealm(String name, String realmName) {
        return instance.getUserForNameAndRealm0(name, realmName);
    }

    public static User[] getUsersForNames(String[] names) {
        return instance.getUsersForNames0(names);
    }

    public static User[] getUsersForNamesAndRealm(String[] names, String realmName) {
        return instance.getUsersForNamesAndRealm0(names, realmName);
    }

    public static User[] getUsersForCaseSensitiveNames(String[] names) {
        return instance.getUsersForCaseSensitiveNames0(names);
    }

    public static User[] getUsersForCaseSensitiveNamesAndRealm(String[] names, String realmName) {
        return instance.getUsersForCaseSensitiveNamesAndRealm0(names, realmName);
    }

    public static User[] getAll() {
        return instance.getAll0();
    }

    public static User[] getAllForProject(Project project) {
        return instance.getAllForProject0(project);
    }

    public static User [] getAllContributors(WorkflowCase wcase)
                throws XmlParsingException, PersistenceException {
        return instance.getAllContributors0(wcase);
    }

    public static User [] getAllContributorsAndDependentContributors(WorkflowCase wcase)
            throws XmlParsingException {
        return instance.getAllContributorsAndDependentContributors0(wcase);
    }

    public static User [] getAllContributorsAndDependentContributorsInContext(WorkflowCase wcase)
            throws XmlParsingException {
        return instance.getAllContributorsAndDependentContributorsInContext0(wcase);
    }

    /**
     * Returns the given users minus those whose realm equals one of the realms the factory reports
     * as inactive, keeping input order; an empty input gives an empty array. Each user is compared
     * with every inactive realm, so cost grows with users times inactive realms. Unlike the other
     * lookups, a PersistenceException from restoring the realms reaches the caller unchanged.
     */
    public static User[] purgeUsersFromInactiveRealms(User[] users) throws PersistenceException {
        ArrayList<User> result = new ArrayList<User>();
        AuthenticationRealm[] inactiveRealms = AuthenticationRealmFactory.getInstance().restoreAllInactive();

        for (User user : users) {
            // Keep only users whose realm is not inactive
            boolean realmOkay = true;
            for (AuthenticationRealm realm : inactiveRealms) {
                if (user.getAuthenticationRealm().equals(realm)) {
                    realmOkay = false;
                    break;
                }
            }
            if (realmOkay) {
                result.add(user);
            }
        }
        return result.toArray(new User[0]);
    }
    /**************************************************************************/
    // Legacy Method
    /**************************************************************************/

    /**
     * See getAllContributors.
     *
     * @param wcase
     * @return array users who have contributed committed changes
     * @throws XmlParsingException, PersistenceException
     */
    public static User [] getAllContributers(WorkflowCase wcase)
        throws XmlParsingException, PersistenceException {
        return getAllContributors(wcase);
    }

    /**************************************************************************/
    // Constructor
    /**************************************************************************/

    private UserLookup() {
    }

    /**************************************************************************/
    // Implementation
    /**************************************************************************/

    private User [] getAll0() {
        try {
            // The loop keeps only users that are neither deleted nor inactive, in restoreAll's
            // order, so the result can be shorter than what the factory returns.
            User [] allUsers = userFactory.restoreAll();

            ArrayList<User> activUsers = new ArrayList<User>();
            for (int i=0; i<allUsers.length; ++i) {
                if (!allUsers[i].isDeleted() && !allUsers[i].isInactive()) {
                    activUsers.add(allUsers[i]);
                }
            }
            return activUsers.toArray(new User[activUsers.size()]);
        } catch (PersistenceException e) {
            // Wrapped as unchecked so the public getAll needs no throws clause; the name and
            // project lookups below wrap the same way.
            throw new PersistenceRuntimeException(e);
        }
    }

    private User[] getUsersForNames0(String[] names) {
        try {
            // No deleted or inactive filtering is done here, unlike getAll0; whatever the factory
            // returns is passed straight through.
            return UserFactory.getInstance().restoreAllForNames(names);
        }
        catch (PersistenceException e) {
            e.printStackTrace();
            throw new PersistenceRuntimeException(e);
        }
    }

    private User[] getUsersForNamesAndRealm0(String[] names, String realmName) {
        try {
            return UserFactory.getInstance().restoreAllForNamesAndRealm(names, realmName);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

    }

    private User[] getUsersForCaseSensitiveNames0(String[] names) {
        try {
            return UserFactory.getInstance().restoreAllForCaseNames(names);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    private User[] getUsersForCaseSensitiveNamesAndRealm0(String[] names, String realmName) {
        try {
            return UserFactory.getInstance().restoreAllForCaseNamesAndRealm(names, realmName);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

    }

    private User getUserForName0(String name) {
        User result = null;
        try {
            result = userFactory.restoreForName(name);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        return result;
    }

    private User getUserForNameAndRealm0(String name, String realm) {
        User result = null;
        try {
            result = userFactory.restoreForNameAndRealm(name, realm);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        return result;
    }

    private User[] getAllForProject0(Project project) {
        try {
            // Starts from the users that Authority grants the "read" permission on the project,
            // then keeps only those that are neither deleted nor inactive.
            User[] authUsers = Authority.getInstance().getUsersWithPermissionToPersistent(project, "read");

            ArrayList<User> projUsers = new ArrayList<User>();
            for (int i=0; i<authUsers.length; ++i) {
                if (!authUsers[i].isDeleted() && !authUsers[i].isInactive()) {
                    projUsers.add(authUsers[i]);
                }
            }

            return projUsers.toArray(new User[projUsers.size()]);
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Unlike the other lookups, a PersistenceException from restoring the build life's change sets
     * is thrown unchanged, which is why getAllContributors declares it; failures while matching
     * users are still wrapped as PersistenceRuntimeException.
     */
    private User [] getAllContributors0(WorkflowCase wcase)
                    throws XmlParsingException, PersistenceException  {
        // A set, so a user with several change sets is listed once; duplicate detection follows
        // User's equals and hashCode.
        HashSet<User> userSet = new HashSet<User>();
        BuildLife buildLife = wcase.getBuildLife();
        // A case with no build life contributes no change sets, so the result is then an empty
        // array.
        if (buildLife != null) {
            // all change sets.
            RepositoryChangeSet[] changeSetArray = RepositoryChangeSetFactory.getInstance().
                    restoreAllForBuildLife(buildLife);
            // Copied into a list only because collectActiveUsersForChangeSets takes a Collection;
            // order does not matter because the result is sorted afterwards.
            List<RepositoryChangeSet> changeSetList = new ArrayList<RepositoryChangeSet>();
            Collections.addAll(changeSetList, changeSetArray);

            collectActiveUsersForChangeSets(userSet, changeSetList);
        }

        User [] userArray = userSet.toArray(new User[userSet.size()]);
        // Sorting by name gives a fixed order despite HashSet's unspecified iteration;
        // contributors gathered as carol, alice, bob come back as alice, bob, carol.
        Arrays.sort(userArray, new Persistent.NameComparator());

        return userArray;
    }

    private User [] getAllContributorsAndDependentContributors0(WorkflowCase wcase)
    throws XmlParsingException {
        HashSet<User> userSet = new HashSet<User>();
        BuildLife buildLife = wcase.getBuildLife();
        if (buildLife != null) {
            // all change sets.
            Set<RepositoryChangeSet> changeSets =
                ChangeSetHelper.getChangeSetsWithDependencies(buildLife);
            // Same collecting and sorting as getAllContributors0, but the change sets come from
            // ChangeSetHelper.getChangeSetsWithDependencies instead of the factory.
            collectActiveUsersForChangeSets(userSet, changeSets);
        }

        User [] userArray = userSet.toArray(new User[userSet.size()]);
        Arrays.sort(userArray, new Persistent.NameComparator());

        return userArray;
    }

    private User [] getAllContributorsAndDependentContributorsInContext0(WorkflowCase wcase) {
        HashSet<User> userSet = new HashSet<User>();
        BuildLife buildLife = wcase.getBuildLife();
        if (buildLife != null) {
            // all change sets.
            Set<RepositoryChangeSet> changeSets =
                ChangeSetHelper.getChangeSetsWithDependenciesInContext(buildLife);
            // Differs from the method above only in using
            // ChangeSetHelper.getChangeSetsWithDependenciesInContext, and it declares no checked
            // exceptions.
            collectActiveUsersForChangeSets(userSet, changeSets);
        }


        User [] userArray = userSet.toArray(new User[userSet.size()]);
        Arrays.sort(userArray, new Persistent.NameComparator());

        return userArray;
    }

    /**
     * For each change set, adds to users every non-deleted, active user whose changelog name in
     * that change set's repository matches the change set's user name. The caller's collection is
     * changed in place, and a failure on any change set aborts the whole loop as
     * PersistenceRuntimeException.
     */
    private void collectActiveUsersForChangeSets(Collection<User> users,
                                                 Collection<RepositoryChangeSet> changeSets) {

        for (RepositoryChangeSet changeSet : changeSets) {
            try {
                // Matching changelog name to username without knowledge of
                // realm. For now, I assume this is okay.
                String username = changeSet.getUsername();
                Long repoId = changeSet.getRepositoryId();
                // Matching is by changelog name within the change set's repository, so one commit
                // name can map to several users, and all active ones are kept.
                User [] namedUsers = userFactory.restoreAllForChangelogNameAndRepository(username, repoId);
                if (namedUsers.length == 0) {
                    // A missing match only logs a warning; that change set adds nobody and the
                    // loop goes on.
                    log.warn("Did not find a user matching change set user name " + username);
                }
                for (User user : namedUsers) {
                    if (!user.isDeleted() && !user.isInactive()) {
                        users.add(user);
                    }
                }
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
}
