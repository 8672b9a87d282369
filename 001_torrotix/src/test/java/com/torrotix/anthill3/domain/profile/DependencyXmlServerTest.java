/*
 * Stores a project with workflows wf0 and wf1, each with its own build profile, and one dependency
 * between those profiles with two stamp patterns, one label and two flags set. A second unit of
 * work exports wf0's dependencies to XML and imports that XML again. A third reads every
 * dependency for wf0's profile: there must be two, and each must carry the same stamps, label and
 * flags, with cascade force false. Each unit of work is made for the system user and closed in
 * finally, on a database created once for the class.
 */
package com.torrotix.anthill3.domain.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.domain.folder.FolderFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactoryServerTest;
import com.torrotix.codestation2.domain.project.AnthillProject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dependencies written and read back by DependencyXml, on the database
 * UnitOfWorkFactoryServerTest makes.
 */
public class DependencyXmlServerTest {

    @BeforeClass
    public static void createDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.createDatabase();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.dropDatabase();
    }

    @Test
    public void stampsLabelsAndFlagsSurviveExportAndImport() throws Exception {
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            Project project = new Project("Depending");
            // The project is placed in the root folder before it is stored.
            project.setFolder(FolderFactory.getInstance().restoreRoot());
            project.store();
            BuildProfile[] profiles = new BuildProfile[2];
            // Makes wf0 and wf1, each with a profile of the same name linked to it; each workflow
            // is stored before its profile.
            for (int i = 0; i < 2; i++) {
                Workflow workflow = new Workflow(project);
                workflow.setName("wf" + i);
                profiles[i] = new BuildProfile(project, "wf" + i);
                profiles[i].setWorkflow(workflow);
                workflow.store();
                profiles[i].store();
            }
            // The first codestation project wraps wf0's profile and the second wraps wf1's; wf0's
            // workflow is the one exported later.
            Dependency dependency = new Dependency(new AnthillProject(profiles[0]), new AnthillProject(profiles[1]));
            // assertArrayEquals later checks these patterns in this order.
            dependency.setStampValues(new String[] {"1.*", "2.*"});
            dependency.setLabelValues(new String[] {"QA"});
            dependency.setAlwaysForce(true);
            dependency.setIgnoreIfNotFound(true);
            dependency.store();
            // The commit is reached only if every store succeeded; close in finally runs either
            // way.
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            Project project = ProjectFactory.getInstance().restoreForName("Depending");
            Workflow workflow = WorkflowFactory.getInstance().restoreForProjectAndWorkflowName(project, "wf0");
            DependencyXml xml = new DependencyXml();
            // Export and import run in the same unit of work, and the commit after them stores
            // what the import made.
            xml.importDependencies(xml.exportDependencies(workflow));
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            Project project = ProjectFactory.getInstance().restoreForName("Depending");
            Workflow workflow = WorkflowFactory.getInstance().restoreForProjectAndWorkflowName(project, "wf0");
            // The profile is reached through wf0's workflow, which was restored by project and
            // workflow name.
            Dependency[] dependencies = DependencyFactory.getInstance().restoreAllForProfile(workflow.getBuildProfile());
            // One dependency was stored, and two must be found after the import.
            assertEquals(2, dependencies.length);
            for (Dependency dependency : dependencies) {
                assertArrayEquals(new String[] {"1.*", "2.*"}, dependency.getStampValues());
                assertArrayEquals(new String[] {"QA"}, dependency.getLabelValues());
                assertTrue(dependency.isAlwaysForce());
                assertTrue(dependency.isIgnoreIfNotFound());
                // Cascade force was never set, and it must still be false after the export and
                // import.
                assertFalse(dependency.isCascadeForce());
            }
        }
        finally {
            uow.close();
        }
    }
}
