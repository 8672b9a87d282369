/*
 * Three tests run against a database created once for the class, each in system-user units of work
 * that are closed in finally. The first stores a project, adds a version and reads it back. The
 * second duplicates a project whose active workflow depends on the profile of an inactive one. The
 * third reads a codestation project whose build profile handle has an id the tests never store.
 */
package com.torrotix.anthill3.domain.project;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.domain.folder.FolderFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.version.Version;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactoryServerTest;
import com.torrotix.codestation2.domain.project.AnthillProject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Project jobs through the server's units of work, on the database UnitOfWorkFactoryServerTest
 * makes.
 */
public class ProjectServerTest {

    @BeforeClass
    public static void createDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.createDatabase();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.dropDatabase();
    }

    @Test
    public void versionAddedToProjectIsStored() throws Exception {
        // Each of the three steps uses its own unit of work, so the later steps work only from
        // what the earlier ones committed.
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            new Project("Versioned").store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            Project project = ProjectFactory.getInstance().restoreForName("Versioned");
            project.setDescription("first release");
            // The version is added to a project that is already stored, after its description
            // changes, and the project is stored again.
            project.addVersion(new Version(project, "1.0"));
            project.store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            Version[] versions = ProjectFactory.getInstance().restoreForName("Versioned").getVersionArray();
            // Exactly one version, named "1.0", must be read back by the next unit of work.
            assertEquals(1, versions.length);
            assertEquals("1.0", versions[0].getName());
        }
        finally {
            uow.close();
        }
    }

    /**
     * The build workflow depends on the build profile of an inactive workflow of the project.
     */
    @Test(timeout = 30000)
    public void duplicateCopiesWorkflowDependingOnInactiveWorkflow() throws Exception {
        // The timeout fails the test if creating or duplicating the project runs longer than 30
        // seconds.
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            Project project = new Project("Dependent");
            project.setFolder(FolderFactory.getInstance().restoreRoot());
            project.store();
            Workflow[] workflows = new Workflow[2];
            BuildProfile[] profiles = new BuildProfile[2];
            for (int i = 0; i < 2; i++) {
                workflows[i] = new Workflow(project);
                workflows[i].setName("wf" + i);
                profiles[i] = new BuildProfile(project, "wf" + i);
                profiles[i].setWorkflow(workflows[i]);
                workflows[i].store();
                profiles[i].store();
            }
            // wf1 is made inactive before the commit, so the dependency is stored pointing at an
            // inactive workflow's profile.
            workflows[1].setActive(false);
            new Dependency(new AnthillProject(profiles[0]), new AnthillProject(profiles[1])).store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            // The duplicate is made in its own unit of work and committed before the check.
            Project copy = ProjectFactory.getInstance().restoreForName("Dependent").duplicate();
            uow.commit();
            // Only the first workflow of the copy is checked, by its name.
            assertEquals("wf0", copy.getWorkflowArray()[0].getName());
        }
        finally {
            uow.close();
        }
    }

    /**
     * A codestation project whose build profile is gone still sorts and has no artifact sets.
     */
    @Test
    public void projectWithoutItsProfileSortsAndHasNoArtifactSets() throws Exception {
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            // The id 987654 is never stored by these tests, so the handle leads to no profile.
            AnthillProject gone = new AnthillProject(new Handle(BuildProfile.class, 987654L));
            // Comparing with itself must give 0 even though the profile cannot be found.
            assertEquals(0, gone.compareTo(gone));
            // An empty array is expected, not null or an exception.
            assertEquals(0, gone.getArtifactSetArray().length);
        }
        finally {
            uow.close();
        }
    }
}
