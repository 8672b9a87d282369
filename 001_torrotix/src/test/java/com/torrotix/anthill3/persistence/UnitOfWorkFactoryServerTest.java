/*
 * Runs the persistence layer against a Derby network server started inside the test JVM.
 * createDatabase picks a free port, starts Derby with its home in a temporary folder and builds
 * the database from the schema and seed scripts on the classpath. It then points the install.db.*
 * system properties at that database and starts the security requirements service and the
 * codestation lock manager, which dropDatabase stops again. Each test opens units of work as the
 * system user, stores and commits, then opens fresh units to check what reached the database. All
 * tests share one database, so each uses names of its own.
 */
package com.torrotix.anthill3.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agentfilter.fixed.AgentFilterImplFixed;
import com.torrotix.anthill3.domain.audit.AuditEntity;
import com.torrotix.anthill3.domain.audit.AuditField;
import com.torrotix.anthill3.domain.audit.AuditTransaction;
import com.torrotix.anthill3.domain.audit.AuditUnitOfWork;
import com.torrotix.anthill3.domain.audit.AuditUnitOfWorkFactory;
import com.torrotix.anthill3.domain.authentication.AuthenticationRealm;
import com.torrotix.anthill3.domain.authentication.AuthenticationRealmFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.db.DatabaseVersionFactory;
import com.torrotix.anthill3.domain.folder.Folder;
import com.torrotix.anthill3.domain.folder.FolderFactory;
import com.torrotix.anthill3.domain.distribution.DistributedServer;
import com.torrotix.anthill3.domain.distribution.DistributedServerFactory;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroupFactory;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.label.Label;
import com.torrotix.anthill3.domain.notification.FixedNotificationRecipientGenerator;
import com.torrotix.anthill3.domain.notification.NotificationRecipientGenerator;
import com.torrotix.anthill3.domain.notification.NotificationRecipientGeneratorFactory;
import com.torrotix.anthill3.domain.persistent.ConcurrentModificationException;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.repository.RepositoryFactory;
import com.torrotix.anthill3.domain.repository.RepositoryUser;
import com.torrotix.anthill3.domain.repository.RepositoryUserFactory;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamRepository;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnRepository;
import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.schedule.ScheduleFactory;
import com.torrotix.anthill3.domain.schedule.interval.IntervalSchedule;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.singleton.mailserver.MailServerFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.source.SourceConfigFactory;
import com.torrotix.anthill3.domain.source.pvcs.PVCSSourceConfig;
import com.torrotix.anthill3.domain.source.starteam.StarTeamSourceConfig;
import com.torrotix.anthill3.domain.source.vss.VssSourceConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.security.SecurityRequirementsService;
import com.torrotix.anthill3.services.workflow.WorkflowStatusService;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.codestation2.server.locking.CodestationRepositoryLockManagerFactory;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.devilfish.services.jms.JmsServiceEndpoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stores, restores, queries, changes and deletes through the server's units of work, on a Derby
 * network server database made from db/derby/schema.sql and seed.sql in a temporary folder.
 */
public class UnitOfWorkFactoryServerTest {

    /**
     * The temporary folder holds Derby's home, its log and the anthill3 database; dropDatabase
     * removes all of it.
     */
    private static File dir;
    private static NetworkServerControl server;
    private static String url;

    @BeforeClass
    public static void createDatabase() throws Exception {
        // Creating a unique temporary file, deleting it and making a folder of the same name gives
        // a fresh folder with a unique name.
        dir = File.createTempFile("uow", "db");
        dir.delete();
        dir.mkdirs();

        int port;
        // Binding port 0 lets the operating system pick a port that is free at this moment. The
        // socket is closed so that Derby can bind that port next.
        ServerSocket socket = new ServerSocket(0);
        try {
            port = socket.getLocalPort();
        }
        finally {
            socket.close();
        }
        // keep Derby's log and files in the temporary folder
        System.setProperty("derby.system.home", dir.getAbsolutePath());
        System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getAbsolutePath());
        server = new NetworkServerControl(InetAddress.getByName("localhost"), port);
        // start(null) sends Derby's console output nowhere. The server comes up on threads of its
        // own, so the loop below waits until it answers.
        server.start(null);
        // Pings until the server answers, sleeping 100 ms after each failure. When the ping with i
        // = 101 fails, its exception is rethrown, after 101 sleeps or about ten seconds.
        for (int i = 0; ; i++) {
            try {
                server.ping();
                break;
            }
            catch (Exception e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }

        // The database name is an absolute path inside dir, so Derby keeps the database in the
        // temporary folder. create=true on the first connection makes it.
        url = "jdbc:derby://localhost:" + port + "/" + new File(dir, "anthill3").getAbsolutePath();
        Connection conn = DriverManager.getConnection(url + ";create=true", "app", "app");
        try {
            // The schema script runs before the seed script because the seed rows go into the
            // tables that the schema makes.
            runScript(conn, "db/derby/schema.sql");
            runScript(conn, "db/derby/seed.sql");
        }
        finally {
            conn.close();
        }

        System.setProperty("install.db.type", "derby");
        System.setProperty("install.db.url", url);
        System.setProperty("install.db.user", "app");
        // The password property holds CryptStringUtil's encryption of the same plain password used
        // for the JDBC connection above.
        System.setProperty("install.db.password", CryptStringUtil.encrypt("app"));
        SecurityRequirementsService.start();
        // deleting a code-station build life locks it, as on the server
        CodestationRepositoryLockManagerFactory.getLockManager().start();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        // Shuts down in the reverse order of createDatabase: the services first, then Derby, and
        // then the files.
        SecurityRequirementsService.stop();
        CodestationRepositoryLockManagerFactory.getLockManager().shutdown();
        if (server != null) {
            server.shutdown();
        }
        FileUtils.deleteQuietly(dir);
    }

    /**
     * Runs the statements of a script on the classpath; each ends with a semicolon at the end of
     * a line, and lines starting with -- are comments.
     */
    private static void runScript(Connection conn, String resource) throws Exception {
        // The script comes from the test classpath. A missing resource fails at the assertion with
        // its name instead of failing later inside the reader.
        InputStream in = UnitOfWorkFactoryServerTest.class.getClassLoader().getResourceAsStream(resource);
        assertNotNull(resource, in);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        Statement stmt = conn.createStatement();
        try {
            StringBuilder sql = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // A whole line is dropped when its trimmed text starts with --, even in the middle
                // of a statement. A -- after code on the same line stays in the SQL.
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sql.append(line).append('\n');
                // A statement ends at the first line whose trimmed text ends in a semicolon. The
                // collected lines are trimmed and that last semicolon is cut off before execute.
                // For example, "CREATE TABLE t (" followed by "id INT);" runs as "CREATE TABLE t
                // (\nid INT)". Text after the last semicolon is never run.
                if (line.trim().endsWith(";")) {
                    String text = sql.toString().trim();
                    stmt.execute(text.substring(0, text.length() - 1));
                    sql.setLength(0);
                }
            }
        }
        finally {
            stmt.close();
            reader.close();
        }
    }

    /**
     * Units of work belong to the thread that uses them, as unbindThread and bindThread show
     * below. That is why the tests that use other threads have those threads make units of their
     * own.
     */
    private static UnitOfWork systemUnitOfWork() throws Exception {
        return UnitOfWork.create(UserFactory.getSystemUser());
    }

    /**
     * What the server restores and records as it starts, on the seeded database.
     */
    @Test
    public void serverStartRestoresSeededRows() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        try {
            User system = UserFactory.getSystemUser();
            // The seed's system user has id 4 and the name anthill. The audit trail check in
            // another test expects that user name.
            assertEquals(Long.valueOf(4), system.getId());
            assertEquals("anthill", system.getName());
            assertEquals("guest", UserFactory.getGuestUser().getName());
            assertNotNull(ServerSettingsFactory.getInstance().restore());
            assertNotNull(MailServerFactory.getInstance().restore());
            // The seed holds database version 3.0 and no schedules.
            // scheduleLivesThroughUnitsOfWork keeps it that way by deleting the schedule it makes.
            assertEquals("3.0", DatabaseVersionFactory.getInstance().restore().getVersion());
            assertEquals(0, ScheduleFactory.getInstance().restoreAll().length);

            // No distributed server of that name is seeded, so one is stored here. Its host and
            // port are set after store() and still reach the database at commit, as the next unit
            // of work shows with port 8080.
            DistributedServer server = DistributedServerFactory.getInstance().restoreForName("AnthillPro3-Main");
            assertNull(server);
            server = new DistributedServer();
            server.setName("AnthillPro3-Main");
            server.setAccessibleByAll(true);
            server.store();
            server.setHost("localhost");
            server.setPort(8080);
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            DistributedServer server = DistributedServerFactory.getInstance().restoreForName("AnthillPro3-Main");
            assertEquals(8080, server.getPort());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void projectWorkflowAgentAndUserLiveThroughUnitsOfWork() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        Handle projectHandle;
        Handle workflowHandle;
        Handle agentHandle;
        try {
            // The project, workflow, agent and user are all stored in one unit of work. Their ids
            // are checked only after the commit.
            Project project = new Project("Project One");
            project.setDescription("first");
            project.store();

            Workflow workflow = new Workflow(project);
            workflow.setName("Build");
            workflow.store();

            Agent agent = new Agent(true);
            agent.setName("agent-1");
            agent.setHostname("localhost");
            agent.setEndpoint(new JmsServiceEndpoint("agent-1-endpoint"));
            agent.setPropertyValue("token", "s3cret", true);
            agent.store();

            // Realm 1 comes from the seed data, and the new user is created in that realm.
            AuthenticationRealm realm = AuthenticationRealmFactory.getInstance().restore(1L);
            User user = new User(true, realm);
            user.setName("jdoe");
            user.setPassword("secret");
            user.store();

            uow.commit();
            // The handles are taken after the commit and carry the ids across the later units of
            // work, where the objects are restored by id.
            projectHandle = new Handle(project);
            workflowHandle = new Handle(workflow);
            agentHandle = new Handle(agent);
            assertNotNull(project.getId());
            assertNotNull(workflow.getId());
        }
        finally {
            uow.close();
        }

        // restore and query, this time with auditing on
        uow = systemUnitOfWork();
        // Auditing is turned on for this unit before any change is made, so the commit below
        // leaves an audit record.
        uow.setDoAudit(true);
        try {
            Project project = ProjectFactory.getInstance().restoreForName("Project One");
            assertEquals(projectHandle.getId(), project.getId());
            assertEquals("first", project.getDescription());

            Workflow workflow = WorkflowFactory.getInstance().restoreForProjectAndWorkflowName(project, "Build");
            assertEquals(workflowHandle.getId(), workflow.getId());
            assertEquals(project, workflow.getProject());
            // Exactly one workflow belongs to the project: the one stored in the first unit.
            assertEquals(1, WorkflowFactory.getInstance().restoreAllForProject(project).length);

            Agent agent = AgentFactory.getInstance().restore(agentHandle.getId());
            assertEquals("agent-1", agent.getName());
            assertEquals("s3cret", agent.getPropertyValue("token").getValue());

            User user = UserFactory.getInstance().restoreForName("jdoe");
            assertEquals("jdoe", user.getName());
            // The user gets a user role although none was set when it was stored.
            assertNotNull(user.getUserRole());

            // change
            project.setDescription("second");
            project.store();
            workflow.setDescription("builds it");
            workflow.store();
            agent.setDescription("the first agent");
            agent.store();
            // One commit writes three description changes, to the project, the workflow and the
            // agent.
            uow.commit();

            // the commit left its audit trail: who changed which project's description how
            StringBuilder trail = new StringBuilder();
            // The search is filtered only by the project's handle. The nested loops turn each
            // description field change into user, entity and old>new, giving "anthill Project
            // first>second". The exact match also means the workflow and agent description changes
            // do not appear under this handle.
            for (AuditUnitOfWork audit : AuditUnitOfWorkFactory.getInstance().restoreByCriteria(
                    null, null, null, null, null, projectHandle)) {
                for (AuditTransaction trx : audit.getAuditTransactionList()) {
                    for (AuditEntity entity : trx.getAuditEntityList()) {
                        for (AuditField field : entity.getAuditFieldList()) {
                            if ("description".equals(field.getFieldName())) {
                                trail.append(audit.getUserName()).append(' ').append(entity.getEntityName())
                                    .append(' ').append(field.getOldValue()).append('>').append(field.getNewValue());
                            }
                        }
                    }
                }
            }
            assertEquals("anthill Project first>second", trail.toString());
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            Project project = ProjectFactory.getInstance().restore(projectHandle.getId());
            assertEquals("second", project.getDescription());
            // getVer() is 1 after the insert and the one committed update above.
            assertEquals(1, project.getVer());
            Workflow workflow = WorkflowFactory.getInstance().restore(workflowHandle.getId());
            assertEquals("builds it", workflow.getDescription());
            Agent agent = AgentFactory.getInstance().restore(agentHandle.getId());
            assertEquals("the first agent", agent.getDescription());

            // delete: the project takes its workflow with it
            project.delete();
            agent.delete();
            UserFactory.getInstance().restoreForName("jdoe").delete();
            uow.commit();
            // After the commit, the same unit no longer finds the deleted user by name.
            assertNull(UserFactory.getInstance().restoreForName("jdoe"));
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            // A fresh unit finds none of the deleted objects, by id or by name.
            assertNull(WorkflowFactory.getInstance().restore(workflowHandle.getId()));
            assertNull(AgentFactory.getInstance().restore(agentHandle.getId()));
            assertNull(ProjectFactory.getInstance().restore(projectHandle.getId()));
            assertNull(ProjectFactory.getInstance().restoreForName("Project One"));
        }
        finally {
            uow.close();
        }
    }

    /**
     * An audit search keeps the time of day of its bounds, and a unit of work that it gives holds
     * every entity the unit changed, also when the search asks for one unit only.
     */
    @Test
    public void auditSearchGivesWholeUnitsBetweenTimesOfDay() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        try {
            // Both projects are created without auditing, so the only audited unit between before
            // and after is the one that changes them.
            new Project("Audited A").store();
            new Project("Audited B").store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        // before and after bracket the audited commit by wall-clock time. A search rounded to
        // whole days would also take in audited units that other tests wrote that day.
        Date before = new Date();
        uow = systemUnitOfWork();
        uow.setDoAudit(true);
        try {
            for (String name : new String[] {"Audited A", "Audited B"}) {
                Project project = ProjectFactory.getInstance().restoreForName(name);
                project.setDescription("audited");
                project.store();
            }
            uow.commit();
        }
        finally {
            uow.close();
        }
        Date after = new Date();

        uow = systemUnitOfWork();
        try {
            AuditUnitOfWork[] audits =
                AuditUnitOfWorkFactory.getInstance().restoreByCriteria(null, before, after, null, 1, null);
            assertEquals(1, audits.length);
            int entities = 0;
            for (AuditTransaction trx : audits[0].getAuditTransactionList()) {
                entities += trx.getAuditEntityList().size();
            }
            assertEquals(2, entities);
        }
        finally {
            uow.close();
        }
    }

    /**
     * An agent found by its endpoint comes from the agent cache with the job limits and the last
     * online time it was stored with.
     */
    @Test
    public void agentFoundByEndpointKeepsItsJobLimitsAndLastOnlineTime() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        try {
            Agent agent = new Agent(true);
            agent.setName("agent-2");
            agent.setEndpoint(new JmsServiceEndpoint("agent-2-endpoint"));
            // The job limits of 4, 1 and 2 and the last online time of 1234 are all set before the
            // one store, so they go into the insert.
            agent.setMaxJobs(4);
            agent.setMinHighPriorityJobs(1);
            agent.setMaxLowPriorityJobs(2);
            agent.setLastOnlineTime(Long.valueOf(1234));
            agent.store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            // In a fresh unit the agent is looked up only by its endpoint id. Each stored setting
            // has to come back through that lookup.
            Agent agent = AgentFactory.getInstance().restoreByEndpointId("agent-2-endpoint");
            assertEquals(1, agent.getMinHighPriorityJobs());
            assertEquals(2, agent.getMaxLowPriorityJobs());
            assertEquals(Long.valueOf(1234), agent.getLastOnlineTime());
        }
        finally {
            uow.close();
        }
    }

    @Test
    public void staleChangeFails() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        final Long id;
        try {
            Project project = new Project("Project Two");
            project.store();
            uow.commit();
            id = project.getId();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            // stale is read before the other thread commits, so it holds the state the project had
            // before that change.
            Project stale = ProjectFactory.getInstance().restore(id);

            // another unit of work, on another thread, changes the same project first
            final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
            // The competing change runs on its own thread because units of work belong to threads.
            // join() waits for that commit before this unit goes on.
            Thread other = new Thread() {
                public void run() {
                    try {
                        UnitOfWork mine = systemUnitOfWork();
                        try {
                            Project fresh = ProjectFactory.getInstance().restore(id);
                            fresh.setDescription("changed first");
                            fresh.store();
                            mine.commit();
                        }
                        finally {
                            mine.close();
                        }
                    }
                    catch (Throwable t) {
                        failure.set(t);
                    }
                }
            };
            other.start();
            other.join();
            // If the other thread's commit failed, the test fails with that exception's text.
            assertNull(String.valueOf(failure.get()), failure.get());

            stale.setDescription("changed second");
            stale.store();
            try {
                // This commit must fail because the other thread's commit changed the project
                // after stale was read.
                uow.commit();
                fail("a stale change was committed");
            }
            catch (PersistenceException e) {
                // the DAO may wrap it; TransactionManager looks for it among the causes too
                Throwable cause = e;
                // Follows the cause chain until it reaches a ConcurrentModificationException or
                // runs out at null.
                while (cause != null && !(cause instanceof ConcurrentModificationException)) {
                    cause = cause.getCause();
                }
                assertNotNull("not a concurrent modification: " + e, cause);
            }
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            // The first change is the one that stays, so the stale one wrote nothing.
            assertEquals("changed first", ProjectFactory.getInstance().restore(id).getDescription());
        }
        finally {
            uow.close();
        }
    }

    /**
     * A unit of work closed without commit or cancel gives up the objects it locked, so another
     * unit of work can lock them.
     */
    @Test
    public void closeReleasesTheObjectLocks() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        final Long id;
        try {
            Project project = new Project("Project Locked");
            project.store();
            uow.commit();
            id = project.getId();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            // The project is locked and reloaded, and close() follows with neither commit nor
            // cancel.
            uow.lockAndReload(ProjectFactory.getInstance().restore(id));
        }
        finally {
            uow.close();
        }

        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        // A second unit, on another thread, locks the same project. The test treats a thread still
        // alive after ten seconds as blocked on a lock that close() kept.
        Thread other = new Thread() {
            public void run() {
                try {
                    UnitOfWork mine = systemUnitOfWork();
                    try {
                        mine.lockAndReload(ProjectFactory.getInstance().restore(id));
                        mine.commit();
                    }
                    finally {
                        mine.close();
                    }
                }
                catch (Throwable t) {
                    failure.set(t);
                }
            }
        };
        // The thread is a daemon so that a thread stuck on the lock cannot keep the JVM running.
        // join(10000) caps the wait at ten seconds.
        other.setDaemon(true);
        other.start();
        other.join(10000);
        assertFalse("the lock of a closed unit of work is still held", other.isAlive());
        assertNull(String.valueOf(failure.get()), failure.get());
    }

    /**
     * A schedule is stored as XML through its class's marshaller and comes back as the same kind,
     * with its settings.
     */
    @Test
    public void scheduleLivesThroughUnitsOfWork() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        final Long id;
        try {
            IntervalSchedule schedule = new IntervalSchedule();
            schedule.setName("Every 15 minutes");
            // The description contains < and &, which are markup characters in XML. The restore
            // below must give them back unchanged.
            schedule.setDescription("polls <all> & more");
            schedule.setBuildInterval(15);
            // The start time is a string with a one-digit hour and must come back exactly as
            // given.
            schedule.setStartTime("7:05");
            schedule.setActive(false);
            schedule.store();
            uow.commit();
            id = schedule.getId();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            IntervalSchedule schedule =
                (IntervalSchedule) ScheduleFactory.getInstance().restoreForName("Every 15 minutes");
            assertEquals(id, schedule.getId());
            assertEquals("polls <all> & more", schedule.getDescription());
            assertEquals(15, schedule.getBuildInterval());
            assertEquals("7:05", schedule.getStartTime());
            assertFalse(schedule.isActive());

            // deleted again, so the other cases find no schedule
            schedule.delete();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            assertNull(ScheduleFactory.getInstance().restore(id));
        }
        finally {
            uow.close();
        }
    }

    /**
     * Objects stored through DAOs of their own: a codestation project filed in a folder with a
     * build life found by its property, a recipient generator whose name lives beside its XML, and
     * a repository's user found by repository and name.
     */
    @Test
    public void codestationFolderRecipientsAndRepositoryUsersLiveThroughUnitsOfWork() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        final Long buildLifeId;
        try {
            // The new folder is a child of the seeded root folder.
            Folder folder = new Folder(FolderFactory.getInstance().restoreRoot());
            folder.setName("Outside");
            folder.store();
            CodestationProject project = new CodestationProject(folder);
            project.setName("ext-lib");
            project.store();
            CodestationBuildLife buildLife = new CodestationBuildLife(project, UserFactory.getSystemUser());
            // The build life is found later through this property, revision = 42.
            Property revision = new Property("revision");
            revision.setValue("42");
            buildLife.addProperty(revision);
            buildLife.store();

            FixedNotificationRecipientGenerator recipients = new FixedNotificationRecipientGenerator();
            recipients.setName("Operators");
            recipients.setDescription("the night shift");
            recipients.store();

            SvnRepository repository = new SvnRepository();
            repository.setName("svn-main");
            repository.store();
            // The repository user refers to the repository stored just above, in the same unit of
            // work and before either is committed.
            RepositoryUser repositoryUser = new RepositoryUser();
            repositoryUser.setName("jdoe");
            repositoryUser.setRepository(repository);
            repositoryUser.store();
            uow.commit();
            buildLifeId = buildLife.getId();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            CodestationProject project = CodestationProjectFactory.getInstance().restoreForName("ext-lib");
            assertEquals("Outside", project.getFolder().getName());
            CodestationBuildLife buildLife =
                CodestationBuildLifeFactory.getInstance().restoreForCodestationBuildLifeProperty("revision", "42");
            assertEquals(buildLifeId, buildLife.getId());
            assertEquals(project, buildLife.getProject());
            // The build life is found through its property value alone, and it still points at the
            // same project and keeps the property.
            assertEquals("42", buildLife.getPropertyValue("revision"));

            NotificationRecipientGenerator recipients =
                NotificationRecipientGeneratorFactory.getInstance().restoreForName("Operators");
            // The generator factory gives back the concrete class, with its description kept.
            assertTrue(recipients instanceof FixedNotificationRecipientGenerator);
            assertEquals("the night shift", recipients.getDescription());

            RepositoryUser repositoryUser = RepositoryUserFactory.getInstance().restoreForRepositoryAndName(
                    new Handle(RepositoryFactory.getInstance().restoreForName("svn-main")), "jdoe");
            assertEquals("svn-main", repositoryUser.getRepository().getName());

            // the project takes its build lives with it
            project.delete();
            // Only the project, taking its build life, and the generator are deleted. The
            // repository and its user stay.
            recipients.delete();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            // The build life is gone by id, though only its project was deleted.
            assertNull(CodestationBuildLifeFactory.getInstance().restore(buildLifeId));
            assertNull(CodestationProjectFactory.getInstance().restoreForName("ext-lib"));
            assertNull(NotificationRecipientGeneratorFactory.getInstance().restoreForName("Operators"));
        }
        finally {
            uow.close();
        }
    }

    /**
     * A stored repository or source-config module whose only change is one setting.
     */
    @Test
    public void aSettingChangedAloneIsStored() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        StarTeamRepository repository = new StarTeamRepository();
        repository.setName("starteam-main");
        repository.store();
        // Each of the three projects gets a source config of a different kind, each with one
        // module. The repository stands on its own.
        Project[] projects = {new Project("PVCS"), new Project("StarTeam"), new Project("VSS")};
        for (Project project : projects) {
            project.store();
        }
        PVCSSourceConfig pvcs = new PVCSSourceConfig(projects[0], "pvcs");
        pvcs.addPVCSModule(new PVCSModule());
        pvcs.store();
        StarTeamSourceConfig starTeam = new StarTeamSourceConfig(projects[1], "starteam");
        starTeam.addStarTeamModule(new StarTeamModule());
        starTeam.store();
        VssSourceConfig vss = new VssSourceConfig(projects[2], "vss");
        vss.addVssModule(new VssModule());
        vss.store();
        // commitAndClose ends the unit in one call. The stored objects' ids are read later from
        // these same Java objects.
        uow.commitAndClose();

        uow = systemUnitOfWork();
        // In a new unit, each object is restored by id, and one setting on it or on its first
        // module is changed with no call to store(). For example, the repository's date format
        // becomes yyyy. Each lone change has to reach the database at commit.
        SourceConfigFactory configs = SourceConfigFactory.getInstance();
        ((StarTeamRepository) RepositoryFactory.getInstance().restore(repository.getId())).setDateFormat("yyyy");
        ((PVCSSourceConfig) configs.restore(pvcs.getId())).getModuleArray()[0].setBasePath("/base");
        ((StarTeamSourceConfig) configs.restore(starTeam.getId())).getModuleArray()[0].setLabelScript("st");
        ((VssSourceConfig) configs.restore(vss.getId())).getModuleArray()[0].setLabelScript("vss");
        uow.commitAndClose();

        uow = systemUnitOfWork();
        try {
            // A third unit reads back each value set above, showing that each single change was
            // written.
            assertEquals("yyyy",
                ((StarTeamRepository) RepositoryFactory.getInstance().restore(repository.getId())).getDateFormat());
            assertEquals("/base", ((PVCSSourceConfig) configs.restore(pvcs.getId())).getModuleArray()[0].getBasePath());
            assertEquals("st",
                ((StarTeamSourceConfig) configs.restore(starTeam.getId())).getModuleArray()[0].getLabelScript());
            assertEquals("vss", ((VssSourceConfig) configs.restore(vss.getId())).getModuleArray()[0].getLabelScript());
        }
        finally {
            uow.close();
        }
    }

    /**
     * An agent whose delete fails in the database, here because a job of an inactive project is
     * still pinned to it, is still found by its endpoint.
     */
    @Test
    public void anAgentWhoseDeleteFailsIsStillFoundByItsEndpoint() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        try {
            Agent agent = new Agent(true);
            agent.setName("agent-pinned");
            agent.setEndpoint(new JmsServiceEndpoint("agent-pinned-endpoint"));
            agent.store();
            Project project = new Project("Retired");
            project.store();
            Workflow workflow = new Workflow(project);
            workflow.setName("Build");
            workflow.store();
            // The definition is set on the workflow before the definition is stored.
            WorkflowDefinition definition = new WorkflowDefinition(workflow);
            workflow.setWorkflowDefinition(definition);
            definition.store();
            JobConfig job = new GenericJobConfig(project);
            job.setName("compile");
            job.store();
            WorkflowDefinitionJobConfig pinned = new WorkflowDefinitionJobConfig();
            pinned.setWorkflowDefinition(definition);
            pinned.setJobConfig(job);
            // The job is pinned to the agent through a fixed agent filter. That pin is what makes
            // the agent's delete fail later.
            pinned.setJobAgentFilter(new AgentFilterImplFixed(agent));
            definition.addRootWorkflowDefinitionJobConfig(pinned);
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            Project project = ProjectFactory.getInstance().restoreForName("Retired");
            // The project is made inactive in its own unit, so the pinned job belongs to an
            // inactive project when the delete is tried.
            project.setActive(false);
            project.store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            // The delete is only queued in the unit. It fails at commit with a
            // PersistenceException.
            AgentFactory.getInstance().restoreByEndpointId("agent-pinned-endpoint").delete();
            try {
                uow.commit();
                fail("an agent a job is pinned to was deleted");
            }
            catch (PersistenceException expected) {
            }
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            // After the failed commit, a fresh unit still finds the agent by its endpoint.
            assertNotNull(AgentFactory.getInstance().restoreByEndpointId("agent-pinned-endpoint"));
        }
        finally {
            uow.close();
        }
    }

    /**
     * A first load of an environment group's server groups that fails (here because no unit of
     * work is bound) is not kept as an empty set.
     */
    @Test
    public void aFailedLoadOfTheServerGroupsIsNotKept() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        try {
            ServerGroup environment = new ServerGroup();
            environment.setName("QA");
            environment.store();
            EnvironmentGroup group = new EnvironmentGroup(true);
            group.setName("Testing");
            // The server group is added to the environment group before either is committed.
            group.addServerGroup(environment);
            group.store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            EnvironmentGroup group = EnvironmentGroupFactory.getInstance().restoreForName("Testing");
            // With the unit unbound, this thread has no current unit of work. The first lazy load
            // of the server groups therefore throws NoCurrentUnitOfWorkException.
            uow.unbindThread();
            try {
                group.getServerGroupArray();
                fail("server groups were loaded without a unit of work");
            }
            catch (NoCurrentUnitOfWorkException expected) {
            }
            finally {
                // The unit is bound to this thread again in finally, whatever happened above.
                uow.bindThread();
            }
            // This second call, with the unit bound, must load the one group and not return an
            // empty result kept from the failed attempt.
            assertEquals(1, group.getServerGroupArray().length);
        }
        finally {
            uow.close();
        }
    }

    /**
     * A codestation project that another project depends on is not deleted, and neither are its
     * build lives, even when the unit of work is committed after the refusal.
     */
    @Test
    public void aCodestationProjectOthersDependOnKeepsItsBuildLives() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        final Long buildLifeId;
        try {
            CodestationProject library = new CodestationProject(FolderFactory.getInstance().restoreRoot());
            library.setName("shared-lib");
            library.store();
            CodestationBuildLife buildLife = new CodestationBuildLife(library, UserFactory.getSystemUser());
            buildLife.store();
            CodestationProject user = new CodestationProject(FolderFactory.getInstance().restoreRoot());
            user.setName("shared-lib-user");
            user.store();
            // The dependency makes shared-lib-user depend on shared-lib.
            new Dependency(user, library).store();
            uow.commit();
            buildLifeId = buildLife.getId();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            try {
                // delete() itself throws UnableToDeleteException, before any commit.
                CodestationProjectFactory.getInstance().restoreForName("shared-lib").delete();
                fail("a project another project depends on was deleted");
            }
            catch (UnableToDeleteException expected) {
            }
            // The commit after the refusal must not carry any part of the delete, such as removing
            // the build life.
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = systemUnitOfWork();
        try {
            assertNotNull(CodestationProjectFactory.getInstance().restoreForName("shared-lib"));
            assertNotNull(CodestationBuildLifeFactory.getInstance().restore(buildLifeId));
        }
        finally {
            uow.close();
        }
    }

    /**
     * A call through the impersonator whose commit fails throws that failure instead of giving
     * the callable's value.
     */
    @Test
    public void anImpersonatedCallWhoseCommitFailsThrows() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        try {
            // The first label is committed so that the impersonated call's label of the same name
            // collides with it.
            new Label("Release 1.0").store();
            uow.commit();
        }
        finally {
            uow.close();
        }

        try {
            // The impersonator runs the callable as the system user and commits. Here that commit
            // fails, so call() must throw a PersistenceException instead of returning "stored".
            new UnitOfWorkImpersonator(UserFactory.getSystemUser()).call(new Callable<String>() {
                public String call() throws Exception {
                    // label names are unique, so the commit fails
                    new Label("Release 1.0").store();
                    return "stored";
                }
            });
            fail("a failed commit gave the callable's value");
        }
        catch (PersistenceException expected) {
        }
    }

    /**
     * The end of a workflow that was created, with its project and folder, after the workflow
     * status service started counts toward the status of its folders.
     */
    @Test
    public void aWorkflowCreatedAfterTheStatusServiceStartedGetsItsStatus() throws Exception {
        UnitOfWork uow = systemUnitOfWork();
        try {
            // The service instance is taken first, and the folder, project, workflow and case
            // below are all made after it.
            WorkflowStatusService service = WorkflowStatusService.getInstance();
            ServerGroup environment = new ServerGroup();
            environment.setName("Tracked");
            environment.store();
            EnvironmentGroup environments = new EnvironmentGroup();
            environments.setName("Tracked");
            environments.addServerGroup(environment);
            environments.store();
            Folder root = FolderFactory.getInstance().restoreRoot();
            Folder folder = new Folder(root);
            folder.setName("Tracked");
            folder.store();
            Project project = new Project(folder);
            project.setName("Tracked");
            project.setEnvironmentGroup(environments);
            project.store();
            // The units are committed between steps so that the project exists before
            // createWorkflow. In the same way, the workflow and profile exist before the build
            // request and case refer to them.
            uow.commit();
            Workflow workflow = project.createWorkflow("build");
            workflow.addServerGroup(environment);
            BuildProfile profile = new BuildProfile(project, "build");
            profile.setWorkflow(workflow);
            workflow.store();
            profile.store();
            uow.commit();
            BuildRequest request = new BuildRequest(profile, uow.getUser(), RequestSourceEnum.MANUAL, uow.getUser());
            request.store();
            WorkflowCase workflowCase = new WorkflowCase(request, workflow, null, null);
            workflowCase.setStatus(WorkflowStatusEnum.FAILED);
            workflowCase.store();
            uow.commit();

            // The status service learns of the end through this event, and the test does not
            // assume it is handled before sendEvent returns. The status is polled up to 100 times,
            // 100 ms apart, about ten seconds.
            EventService.getInstance().sendEvent(new WorkflowEndEvent(workflowCase));
            for (int i = 0; i < 100 && service.getStatus(workflow) == null; i++) {
                Thread.sleep(100);
            }
            assertEquals(WorkflowStatusEnum.FAILED, service.getStatus(workflow));
            // The failure also shows on the workflow's folder and on the root folder above it.
            assertEquals(WorkflowStatusEnum.FAILED, service.getStatus(folder));
            assertEquals(WorkflowStatusEnum.FAILED, service.getStatus(root));
        }
        finally {
            uow.close();
        }
    }
}
