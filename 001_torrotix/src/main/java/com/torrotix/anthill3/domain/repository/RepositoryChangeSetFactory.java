package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Date;
import java.util.Properties;

/**
 * Singleton factory of RepositoryChangeSets
 */
public class RepositoryChangeSetFactory
extends Factory {
    /**
     * Created eagerly when the class loads. getInstance always returns this same instance, since
     * nothing here reassigns it.
     */
    private static RepositoryChangeSetFactory instance = new RepositoryChangeSetFactory();

    public static RepositoryChangeSetFactory getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    protected RepositoryChangeSetFactory() {
    }

    /**
     * Restore a complete RepositoryChangeSet by ID
     *
     * @param  id  ID of the RepositoryChangeSet
     * @return Complete RepositoryChangeSet
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet restore(Long id)
    throws PersistenceException {
        // Every lookup in this factory goes through the caller's current UnitOfWork rather than
        // one held by the factory.
        UnitOfWork scope = UnitOfWork.getCurrent();
        RepositoryChangeSet result = scope.restore(RepositoryChangeSet.class, id);
        return result;
    }

    /*
     * Get the number of changesets in the server.
     */
    public Integer getCount() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The method name and the Class array must match the target method's name and parameter
        // types. The compiler checks neither, so renaming or retyping the target fails only at run
        // time. Counts use the non-persistent delegate, while queries that return change sets use
        // GenericDelegate.
        GenericDelegate delegate =
            new GenericNonPersistentDelegate(
                RepositoryChangeSet.class,
                "getCount",
                new Class[0]);

        return (Integer) scope.executeDelegate(delegate);
    }

    /**
     * Get the number of changesets in the server for a project.
     * @param project the project
     * @return the number of changesets
     * @throws PersistenceException
     */
    public Integer getCountForProject(Project project) throws PersistenceException {
        return getCountForProject(new Handle(project));
    }

    /**
     * Get the number of changesets in the server for a project.
     * @param projectHandle the handle of the project
     * @return the number of changesets
     * @throws PersistenceException
     */
    public Integer getCountForProject(Handle projectHandle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        // The handle itself is passed, so the declared type is Handle.class. Compare the lookups
        // that send getId() and declare Long.class instead.
        GenericDelegate delegate =
            new GenericNonPersistentDelegate(
                RepositoryChangeSet.class,
                "getCountForProject",
                new Class[]{Handle.class},
                projectHandle);

        return (Integer) scope.executeDelegate(delegate);
    }

    /**
     * Get the number of changesets in the server for a workflow.
     * @param workflow the workflow
     * @return the number of changesets
     * @throws PersistenceException
     */
    public Integer getCountForWorkflow(Workflow workflow) throws PersistenceException {
        return getCountForWorkflow(new Handle(workflow));
    }

    /**
     * Get the number of changesets in the server for a workflow.
     * @param workflowHandle the handle of the workflow
     * @return the number of changesets
     * @throws PersistenceException
     */
    public Integer getCountForWorkflow(Handle workflowHandle) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        GenericDelegate delegate =
            new GenericNonPersistentDelegate(
                RepositoryChangeSet.class,
                "getCountForWorkflow",
                new Class[]{Handle.class},
                workflowHandle);

        return (Integer) scope.executeDelegate(delegate);
    }

    /**
     * Gets the most recent change sets on the server.
     * @param first the index of the first item to restore
     * @param count the number of items to restore
     * @return an array of changesets
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreRecent(
            Integer first,
            Integer count
    ) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // first and count page through the results. With count 10, raising first by 10 on each
        // call walks consecutive pages. The arguments are Integer wrappers, so the Class array
        // must say Integer.class, not int.class.
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreRecent",
                new Class[]{Integer.class, Integer.class},
                first, count);
        return (RepositoryChangeSet[]) scope.executeDelegate(delegate);
    }

    /**
     * Restores count changesets in a specific project.
     * @param project the project
     * @param first the index of the first item to restore
     * @param count the number to get
     * @return the array of changesets
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreRecentForProject(Project project, Integer first, Integer count)
    throws PersistenceException {
        return restoreRecentForProject(Handle.valueOf(project), first, count);
    }

    /**
     * Restores count change sets in a specific project.
     * @param projectHandle the project handle
     * @param first the index of the first item to restore
     * @param count the number to get
     * @return the array of changesets
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreRecentForProject(
            Handle projectHandle,
            Integer first,
            Integer count
    ) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Arguments must follow the order the Class array declares: handle, then first, then
        // count.
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreRecentForProject",
                new Class[]{Handle.class, Integer.class, Integer.class},
                projectHandle, first, count);
        return (RepositoryChangeSet[]) scope.executeDelegate(delegate);
    }

    /**
     * Restores count changesets in a specific workflow.
     * @param workflow the workflow
     * @param first the index of the first item to restore
     * @param count the number to get
     * @return the array of changesets
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreRecentForWorkflow(Workflow workflow, Integer first, Integer count)
    throws PersistenceException {
        return restoreRecentForWorkflow(Handle.valueOf(workflow), first, count);
    }

    /**
     * Restores count change sets in a specific workflow.
     * @param workflowHandle the workflow handle
     * @param first the index of the first item to restore
     * @param count the number to get
     * @return the array of changesets
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreRecentForWorkflow(Handle workflowHandle, Integer first, Integer count)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreRecentForWorkflow",
                new Class[]{Handle.class, Integer.class, Integer.class},
                workflowHandle, first, count);
        return (RepositoryChangeSet[]) scope.executeDelegate(delegate);
    }

    /**
     * Get all RepositoryChangeSets.
     *
     * @return  all RepositoryChangeSets
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // scope.restoreAll returns Persistent[], which cannot be cast to RepositoryChangeSet[], so
        // the elements are copied into a typed array instead. System.arraycopy throws
        // ArrayStoreException if any element is not a RepositoryChangeSet. An empty result gives a
        // zero-length array.
        Persistent[] temp = scope.restoreAll(RepositoryChangeSet.class);
        RepositoryChangeSet[] result = new RepositoryChangeSet[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        return result;
    }

    /**
     * Restores all RepositoryChangeSets for the given repository user
     * for the date passed.
     *
     * @param repositoryUser  User for which we are looking for RepositoryChangeSets
     * @param changeDate  Date on which the repositoryUser is known to have made revisions
     *
     * @return  RepositoryChangesets the given user created on the given date
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet[] restoreAllForRepositoryUserAndDate(RepositoryUser repositoryUser, Date changeDate)
    throws PersistenceException {
        return restoreAllForRepositoryUserAndDate(new Handle(repositoryUser), changeDate);
    }

    /**
     * Restore the RepositoryChangeSets from the RepositoryUser and date.
     *
     * @param repositoryUser  the user to use to restore changesets
     * @param changeDate  the date on which the user passed made commits
     *
     * @return an array of changesets found by querying the passed user and the passed
     *          date.
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet[] restoreAllForRepositoryUserAndDate(Handle repositoryUser, Date changeDate)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Only the ID is sent, which is why the parameter type is Long.class and not Handle.class.
        // repositoryUser must not be null, since getId() is called on it directly.
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreAllForRepositoryUserAndDate",
                new Class[]{Long.class, Date.class},
                repositoryUser.getId(), changeDate);
        return (RepositoryChangeSet[]) scope.executeDelegate(delegate);
    }

    /**
     * Restores all RepositoryChangeSets for the BuildProfile passed in between the
     * the startDate and the endDate passed.
     *
     * @param buildProfile the profile for which to restore the changesets
     * @param startDate the beginning modification time frame
     * @param endDate the ending modification time frame
     *
     * @return array of RepositoryChangeSets within the range passed for the BuildProfile
     *          passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForBuildProfileAndDateRange(BuildProfile buildProfile, Date startDate,
            Date endDate)
    throws PersistenceException {
        return restoreAllForBuildProfileAndDateRange(new Handle(buildProfile), startDate, endDate);
    }

    /**
     * Restores all RepositoryChangeSets for the BuildProfile passed in between the
     * the startDate and the endDate passed.
     *
     * @param buildProfile the profile for which to restore the changesets
     * @param startDate the beginning modification time frame
     * @param endDate the ending modification time frame
     *
     * @return array of RepositoryChangeSets within the range passed for the BuildProfile
     *          passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForBuildProfileAndDateRange(Handle buildProfile, Date startDate, Date endDate)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Only the profile's ID reaches the query. buildProfile must not be null, since getId() is
        // called on it directly.
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreAllForBuildProfileAndDateRange",
                new Class[]{Long.class, Date.class, Date.class},
                buildProfile.getId(), startDate, endDate);
        return (RepositoryChangeSet[]) scope.executeDelegate(delegate);
    }

    /**
     * Restores all RepositoryChangeSets for the passed repository
     * between the startDate and the endDate passed.
     *
     * @param repository the repository with which to restore changesets within the passed time frame
     * @param startDate the beginning modification time frame
     * @param endDate the ending modification time frame
     *
     * @return array of RepositoryChangeSets for the range passed for the Repository passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForRepositoryAndDateRange(Repository repository, Date startDate, Date endDate)
    throws PersistenceException {
        return restoreAllForRepositoryAndDateRange(new Handle(repository), startDate, endDate);
    }

    /**
     * Restores all RepositoryChangeSets for the passed repository
     * between the startDate and the endDate passed.
     *
     * @param repository the repository with which to restore changesets within the passed time frame
     * @param startDate the beginning modification time frame
     * @param endDate the ending modification time frame
     *
     * @return array of RepositoryChangeSets for the range passed for the Repository passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForRepositoryAndDateRange(
            Handle repository,
            Date startDate, Date endDate
    ) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Only the repository's ID reaches the query. The handle must not be null, since getId()
        // is called on it directly.
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreAllForRepositoryAndDateRange",
                new Class[]{Long.class, Date.class, Date.class},
                repository.getId(), startDate, endDate);
        return (RepositoryChangeSet[]) scope.executeDelegate(delegate);
    }



    /**
     * Restores all RepositoryChangeSets for the buildLife passed.
     *
     * @param buildLife build life with which to restore the related changesets
     *
     * @return array of RepositoryChangeSets for the BuildLife passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        return restoreAllForBuildLife(new Handle(buildLife));
    }

    /**
     * Restores all RepositoryChangeSets for the passed build life.
     *
     * @param buildLife restores all changesets for the build life passed
     *
     * @return array of RepositoryChangeSets for the BuildLife passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForBuildLife(Handle buildLife)
    throws PersistenceException {
        // A null handle, or a handle with no ID (a build life never stored), yields an empty array
        // and runs no query. Callers therefore always get a non-null array in that case.
        if (buildLife == null
                || buildLife.getId() == null) {
            return new RepositoryChangeSet[0];
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate =
                new GenericDelegate(
                    RepositoryChangeSet.class,
                    "restoreAllForBuildLife",
                    new Class[]{Long.class},
                    buildLife.getId());
            return (RepositoryChangeSet[]) scope.executeDelegate(delegate);
        }
    }

    /**
     * Restores all RepositoryChangeSets for the Project passed
     *
     * @param project the project for which to restore changesets
     *
     * @return array of RepositoryChangeSets for the Project passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForProject(Project project)
    throws PersistenceException {
        return restoreAllForProject(Handle.valueOf(project));
    }

    /**
     * Restores all RepositoryChangeSets for the Project passed
     *
     * @param projectHandle the handle of the project for which to restore changesets
     *
     * @return array of RepositoryChangeSets for the Project passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForProject(Handle projectHandle)
    throws PersistenceException {
        // Same early return as for build lives: a null or unsaved project handle gives an empty
        // array without a query. Here the handle itself is sent, so Handle.class is declared.
        if (projectHandle == null
                || projectHandle.getId() == null) {
            return new RepositoryChangeSet[0];
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate =
                new GenericDelegate(
                    RepositoryChangeSet.class,
                    "restoreAllForProject",
                    new Class[]{Handle.class},
                    projectHandle);
            return (RepositoryChangeSet[]) scope.executeDelegate(delegate);
        }
    }

    /**
     * Restores all RepositoryChangeSets for the Issue
     *
     * @param issue the issue for which to restore changesets
     *
     * @return array of RepositoryChangeSets for the Issue passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForIssue(Issue issue)
    throws PersistenceException {
        return restoreAllForIssue(Handle.valueOf(issue));
    }

    /**
     * Restores all RepositoryChangeSets for the Issue
     *
     * @param issueHandle the handle of the issue for which to restore changesets
     *
     * @return array of RepositoryChangeSets for the Issue passed
     *
     * @throws PersistenceException
     */
    public RepositoryChangeSet[] restoreAllForIssue(Handle issueHandle)
    throws PersistenceException {
        // A null or unsaved issue handle gives an empty array without a query. Otherwise the
        // handle itself is sent, matching the Handle.class entry.
        if (issueHandle == null
                || issueHandle.getId() == null) {
            return new RepositoryChangeSet[0];
        }
        else {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericDelegate delegate =
                new GenericDelegate(
                    RepositoryChangeSet.class,
                    "restoreAllForIssue",
                    new Class[]{Handle.class},
                    issueHandle);
            return (RepositoryChangeSet[]) scope.executeDelegate(delegate);
        }
    }

    /**
     * Restore a RepositoryChangeSet for the Repository having the given ID and revision
     *
     * @param  repository  Repository for which the Change was created
     * @param  module  RepositoryModule for which the change was created
     * @param  changeId  ChangeID for which the RepositoryChangeSet was created
     *
     * @return RepositoryChangeSet for the existing ID and revision for the Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet restoreForRepositoryModuleAndChangeId(Repository repository, String module,
                                                                     String changeId)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // repository must not be null, and only its ID is sent. module and changeId are passed
        // through unchanged, in the declared order.
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreForRepositoryModuleAndChangeId",
                new Class[]{Long.class, String.class, String.class},
                repository.getId(), module, changeId);
        RepositoryChangeSet result = (RepositoryChangeSet)scope.executeDelegate(delegate);
        return result;
    }

    /**
     * Restore a RepositoryChangeSet for the Repository having the given ID and revision
     *
     * @param  repository  Repository for which the RepositoryChangeSet was created
     * @param  changeId  Change ID for which the RepositoryChangeSet was created
     *
     * @return RepositoryChangeSet for the existing ID and revision for the Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet restoreForRepositoryAndChangeId(Repository repository, String changeId)
    throws PersistenceException {
        return restoreForRepositoryAndChangeId(new Handle(repository), changeId);
    }

    /**
     * Restore a RepositoryChangeSet for the Repository having the given ID and revision
     *
     * @param  repository  Repository for which the RepositoryChangeSet was created
     * @param  changeId  Change ID for which the RepositoryChangeSet was created
     *
     * @return RepositoryChangeSet for the existing ID and revision for the Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet restoreForRepositoryAndChangeId(Handle repository, String changeId)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The handle must not be null, since its ID is read here. changeId is passed through
        // unchanged.
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreForRepositoryAndChangeId",
                new Class[]{Long.class, String.class},
                repository.getId(), changeId);
        RepositoryChangeSet result = (RepositoryChangeSet)scope.executeDelegate(delegate);
        return result;
    }

    /**
     * Restore a RepositoryChangeSet for the Repository having the given ID and revision
     *
     * @param  repository  Repository for which the RepositoryChangeSet was created
     * @param  changeId  Change ID for which the RepositoryChangeSet was created
     * @param  buildLifeId  buildLife id with which this query will be associated
     *
     * @return RepositoryChangeSet for the existing ID and revision for the Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet restoreForRepositoryChangeIdAndBuildLifeId(Repository repository,
            String changeId, Long buildLifeId)
    throws PersistenceException {
        return restoreForRepositoryChangeIdAndBuildLifeId(new Handle(repository), changeId, buildLifeId);
    }

    /**
     * Restore a RepositoryChangeSet for the Repository having the given ID and revision
     *
     * @param  repository  Repository for which the RepositoryChangeSet was created
     * @param  changeId  Change ID for which the RepositoryChangeSet was created
     * @param  buildLifeId  buildLife id with which this query will be associated
     *
     * @return RepositoryChangeSet for the existing ID and revision for the Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet restoreForRepositoryChangeIdAndBuildLifeId(Handle repository,
            String changeId, Long buildLifeId)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // buildLifeId is passed as given, and Long.class matches its wrapper type. The repository
        // handle must not be null.
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreForRepositoryChangeIdAndBuildLifeId",
                new Class[]{Long.class, String.class, Long.class},
                repository.getId(), changeId, buildLifeId);
        RepositoryChangeSet result = (RepositoryChangeSet)scope.executeDelegate(delegate);
        return result;
    }

    /**
     * Restore a RepositoryChangeSet for the Repository having the given ID and revision
     *
     * @param  repository  Repository for which the RepositoryChangeSet was created
     * @param  changeId  Change ID for which the RepositoryChangeSet was created
     * @param  profileId  profile id with which this query will be associated
     *
     * @return RepositoryChangeSet for the existing ID and revision for the Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet restoreForRepositoryChangeIdAndProfileId(Repository repository, String changeId,
                                                                        Long profileId)
    throws PersistenceException {
        return restoreForRepositoryChangeIdAndProfileId(new Handle(repository), changeId, profileId);
    }

    /**
     * Restore a RepositoryChangeSet for the Repository having the given ID and revision
     *
     * @param  repository  Repository for which the RepositoryChangeSet was created
     * @param  changeId  Change ID for which the RepositoryChangeSet was created
     * @param  profileId  profile id with which this query will be associated
     *
     * @return RepositoryChangeSet for the existing ID and revision for the Repository
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    public RepositoryChangeSet restoreForRepositoryChangeIdAndProfileId(Handle repository, String changeId,
                                                                        Long profileId)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // profileId is passed as given, and Long.class matches its wrapper type. The repository
        // handle must not be null.
        GenericDelegate delegate =
            new GenericDelegate(
                RepositoryChangeSet.class,
                "restoreForRepositoryChangeIdAndProfileId",
                new Class[]{Long.class, String.class, Long.class},
                repository.getId(), changeId, profileId);
        RepositoryChangeSet result = (RepositoryChangeSet)scope.executeDelegate(delegate);
        return result;
    }

    /**
     * Lazily restores the Properties of the given RepositoryChangeSet.
     * An unsaved change set gets empty Properties.
     *
     * @param  changeSet RepositoryChangeSet for which the Properties are desired
     *
     * @return  Properties for the given RepositoryChangeSet
     *
     * @throws  PersistenceException  Trouble communicating with the DB
     */
    protected Properties lazyRestoreRepositoryChangeSetProperties(RepositoryChangeSet changeSet)
    throws PersistenceException {
        Properties result = null;
        // Only a stored change set (non-null ID) is looked up. An unsaved one gets a fresh empty
        // Properties, so that branch never returns null. The change set itself is passed rather
        // than a handle, which is why the Class array declares RepositoryChangeSet.class.
        if (changeSet.getId() != null) {
            UnitOfWork scope = UnitOfWork.getCurrent();
            GenericNonPersistentDelegate delegate =
                new GenericNonPersistentDelegate(
                    RepositoryChangeSet.class,
                    "lazyRestoreRepositoryChangeSetProperties",
                    new Class[]{RepositoryChangeSet.class},
                    changeSet);
            result = (Properties)scope.executeDelegate(delegate);
        }
        else {
            result = new Properties();
        }
        return result;
    }
}
