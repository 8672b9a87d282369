/*
 * Tests that an admin connected to the shared TestServer through AnthillClient can store, rename,
 * restore and delete domain objects, and that guest and plain-user connections are refused. Every
 * step runs inside a unit of work opened on the current client; what one session commits is read
 * back in a fresh connection. The two helpers share the client field, so each connectAdmin call
 * must be matched by commitAndDisconnect or by an explicit close and disconnect. The CRUD and
 * settings tests span several sessions in sequence, each depending on what the one before
 * committed.
 */
package com.torrotix.anthill3.main.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.authentication.AuthenticationRealmFactory;
import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.folder.FolderFactory;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.domain.security.ResourceSummary;
import com.torrotix.anthill3.domain.security.ResourceType;
import com.torrotix.anthill3.domain.security.ResourceTypeFactory;
import com.torrotix.anthill3.domain.security.ResourceTypeSummaryFactory;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.security.RoleSummary;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.singleton.mailserver.MailServerFactory;
import com.torrotix.anthill3.domain.singleton.testing.borland.SilkCentralServer;
import com.torrotix.anthill3.domain.singleton.testing.borland.SilkCentralServerFactory;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.file.FileGetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfigFactory;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.List;

import org.junit.Test;

/**
 * The admin's remote unit of work, and the permissions that refuse guest and plain users.
 */
public class RemoteAdminTest {

    /**
     * Holds the connection opened by the latest connectAdmin call. It is overwritten on each call,
     * so only one admin connection is tracked at a time.
     */
    private AnthillClient client;

    /**
     * Replaces the client field and opens a unit of work on the new connection. The caller owns
     * that unit of work until commitAndDisconnect or a close.
     */
    private UnitOfWork connectAdmin() throws Exception {
        client = TestServer.shared().connectAdmin();
        return client.createUnitOfWork();
    }

    /**
     * The unit of work is committed and closed before the client disconnects, so the changes
     * travel over a connection that is still open.
     */
    private void commitAndDisconnect(UnitOfWork uow) throws Exception {
        uow.commitAndClose();
        client.disconnect();
    }

    @Test
    public void adminCreatesReadsChangesAndDeletesFolderProjectRoleAndUser() throws Exception {
        UnitOfWork uow = connectAdmin();
        // The new folder's parent is the root folder restored through the factory.
        Folder folder = new Folder(FolderFactory.getInstance().restoreRoot());
        folder.setName("crud-folder");
        folder.store();
        Project project = new Project(folder);
        project.setName("crud-project");
        project.store();
        Role role = new Role(true);
        role.setName("crud-role");
        role.store();
        // The user belongs to the authentication realm restored with id 1, and is stored with a
        // name and password.
        User user = new User(true, AuthenticationRealmFactory.getInstance().restore(1L));
        user.setName("crud-user");
        user.setPassword("crud-password");
        user.store();
        // Commits the four creations, so that the next admin session can find them by name.
        commitAndDisconnect(uow);

        // The second session renames the restored objects without calling store(); the later
        // assertions rely on the commit saving changes made to restored objects.
        uow = connectAdmin();
        FolderFactory.getInstance().restoreForName("crud-folder").setName("crud-folder2");
        ProjectFactory.getInstance().restoreForName("crud-project").setName("crud-project2");
        RoleFactory.getInstance().restoreForName("crud-role").setName("crud-role2");
        UserFactory.getInstance().restoreForName("crud-user").setName("crud-user2");
        commitAndDisconnect(uow);

        uow = connectAdmin();
        // Compares objects kept from the first session with fresh restores under their new names,
        // so the test relies on equals matching across sessions.
        assertEquals(folder, FolderFactory.getInstance().restoreForName("crud-folder2"));
        assertEquals(project, ProjectFactory.getInstance().restoreForName("crud-project2"));
        assertEquals(role, RoleFactory.getInstance().restoreForName("crud-role2"));
        assertEquals(user, UserFactory.getInstance().restoreForName("crud-user2"));
        // The project is deleted before the folder that contains it.
        ProjectFactory.getInstance().restoreForName("crud-project2").delete();
        FolderFactory.getInstance().restoreForName("crud-folder2").delete();
        RoleFactory.getInstance().restoreForName("crud-role2").delete();
        UserFactory.getInstance().restoreForName("crud-user2").delete();
        commitAndDisconnect(uow);

        uow = connectAdmin();
        // In a fourth session every old name restores as null, which shows that the deletes were
        // committed.
        assertNull(ProjectFactory.getInstance().restoreForName("crud-project2"));
        assertNull(FolderFactory.getInstance().restoreForName("crud-folder2"));
        assertNull(RoleFactory.getInstance().restoreForName("crud-role2"));
        assertNull(UserFactory.getInstance().restoreForName("crud-user2"));
        commitAndDisconnect(uow);
    }

    @Test
    public void folderMayNotBeMovedIntoItself() throws Exception {
        UnitOfWork uow = connectAdmin();
        Folder folder = new Folder(FolderFactory.getInstance().restoreRoot());
        folder.setName("own-parent");
        folder.store();
        // Commits without closing, so the same unit of work stays open for the refused move and is
        // closed in the finally block.
        uow.commit();
        try {
            // A folder set as its own parent must throw IllegalArgumentException; returning
            // normally reaches fail.
            folder.setParent(folder);
            fail("folder moved into itself");
        }
        catch (IllegalArgumentException e) {
            // refused
        }
        finally {
            // Runs even when fail throws, so the unit of work and the connection are released
            // either way.
            uow.close();
            client.disconnect();
        }
    }

    @Test
    public void guestAndPlainUserMayNotCreateUnderRootNorChangeAdminsProject() throws Exception {
        UnitOfWork uow = connectAdmin();
        Project project = new Project(FolderFactory.getInstance().restoreRoot());
        project.setName("admins-project");
        project.store();
        User user = new User(true, AuthenticationRealmFactory.getInstance().restore(1L));
        user.setName("plain-user");
        user.setPassword("plain-password");
        user.store();
        commitAndDisconnect(uow);

        int port = TestServer.shared().listenPort;
        // The first client connects as guest; the second logs in as the plain user stored above.
        AnthillClient[] clients = {AnthillClient.connectAsGuest("127.0.0.1", port),
            AnthillClient.connect("127.0.0.1", port, "plain-user", "plain-password")};
        for (AnthillClient refused : clients) {
            // Both clients connected before the loop, so each one is bound before its unit of work
            // is opened.
            refused.bind();
            uow = refused.createUnitOfWork();
            try {
                // The refusal is expected from the constructor itself, before any name or store
                // call.
                new Folder(FolderFactory.getInstance().restoreRoot());
                fail("folder under Root");
            }
            catch (AuthorizationRuntimeException e) {
                // refused
            }
            try {
                // Restoring the admin's project by id is allowed; setting its name is expected to
                // throw.
                ProjectFactory.getInstance().restore(project.getId()).setName("changed");
                fail("changed the admin's project");
            }
            catch (AuthorizationRuntimeException e) {
                // refused
            }
            // The refused unit of work is closed without a commit.
            uow.close();
            refused.disconnect();
        }
    }

    @Test
    public void eachSystemFunctionHasItsOwnAdministratorRoleInTheSummaryByRole() throws Exception {
        UnitOfWork uow = connectAdmin();
        ResourceType type = ResourceTypeFactory.getInstance().restoreForName("System Function");
        List<?> summaries = ResourceTypeSummaryFactory.getInstance().getSummaryByRole(type).getResourceSummaryList();
        // There must be at least two summaries. For each one, exactly one role must hold exactly
        // two permissions.
        assertTrue(summaries.size() > 1);
        for (Object summary : summaries) {
            List<?> roles = ((ResourceSummary) summary).getSummaryList();
            assertEquals(1, roles.size());
            assertEquals(2, ((RoleSummary) roles.get(0)).getPermissions().size());
        }
        commitAndDisconnect(uow);
    }

    @Test
    public void aTimeoutPasswordScriptOrPersistChangesChangedAloneIsSaved() throws Exception {
        UnitOfWork uow = connectAdmin();
        // Stores the singleton that is later reached with the factory's no-argument restore().
        SilkCentralServer silk = new SilkCentralServer(true);
        silk.setServerUrl("http://localhost/silk");
        silk.store();
        Project project = new Project(FolderFactory.getInstance().restoreRoot());
        project.setName("changelog-project");
        project.store();
        GenericJobConfig job = new GenericJobConfig(project);
        job.setName("changelog-job");
        // The job holds a single step, so the step id is read from index 0 once the job has been
        // committed.
        job.addStep(new FileGetChangelogStepConfig());
        job.store();
        commitAndDisconnect(uow);
        Long stepId = job.getStepConfigArray()[0].getId();

        uow = connectAdmin();
        // The second session changes one field on each of three restored objects: the mail
        // timeout, a script string and the persist-changes flag.
        MailServerFactory.getInstance().restore().setTimeout(30);
        SilkCentralServerFactory.getInstance().restore().setPasswordScript("return \"secret\";");
        ((GetChangelogStepConfig) StepConfigFactory.getInstance().restore(stepId)).setPersistingChanges(false);
        commitAndDisconnect(uow);

        uow = connectAdmin();
        // A third session reads each value back, checking that each change made alone was saved.
        assertEquals(30, MailServerFactory.getInstance().restore().getTimeout());
        assertEquals("return \"secret\";", SilkCentralServerFactory.getInstance().restore().getPasswordScript());
        assertFalse(((GetChangelogStepConfig) StepConfigFactory.getInstance().restore(stepId)).isPersistingChanges());
        commitAndDisconnect(uow);
    }
}
