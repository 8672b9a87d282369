/*
 * Tests the factory look-ups and reports the server answers through the remote client as admin:
 * dependency resolution, build-life parents and children, paging, deletes that are refused, and
 * dashboards and reports filled with data the test made itself. Each test calls connect, stores
 * objects through the small builder helpers, commits, and often reconnects so that restores read
 * only what the server saved. The build helper runs a request and then polls in new units of work
 * until its workflow case ends, replacing the uow field as it goes. The env field links every
 * project's environment group and every workflow to a single server group made on first use.
 */
package com.torrotix.anthill3.main.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.dashboard.BuildLifeWorkflowCaseSummaryFilter;
import com.torrotix.anthill3.dashboard.DashboardFactory;
import com.torrotix.anthill3.dashboard.operations.OperationsDashboardFactory;
import com.torrotix.anthill3.dashboard.operations.OperationsWorkflowCaseSummaryFilter;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatusOriginExternal;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.currentactivity.CurrentActivityFactory;
import com.torrotix.anthill3.domain.currentactivity.CurrentActivityFilter;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.folder.FolderFactory;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobRequest;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.label.Label;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.profile.DependencyFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.QuietPeriodConfigNone;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.RepositoryUser;
import com.torrotix.anthill3.domain.repository.git.GitRepository;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.sourceviewer.ScriptedSourceViewer;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewerFactory;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.test.TestReport;
import com.torrotix.anthill3.domain.workflow.PRelevantData;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.metrics.CommitsPerDay;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.reporting.sourcechange.SourceChangeReporting;
import com.torrotix.anthill3.reporting.test.DailyTestReportSummary;
import com.torrotix.anthill3.reporting.test.TestReporting;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The look-ups the factories make by name on the server's DAOs, through the remote client as
 * admin. Builds run up to the licence gate, which refuses their jobs.
 */
public class RemoteLookupTest {

    /**
     * Both fields are set by connect. The build helper replaces uow while it polls, so code after
     * a build uses the replacement.
     */
    private AnthillClient client;
    private UnitOfWork uow;
    /**
     * Created by the first newProject call in a test and reused for every later project and
     * workflow.
     */
    private ServerGroup env;

    @Test
    public void dependencyResolvesAgainstTheUpstreamsMostRecentBuildLife() throws Exception {
        connect();
        BuildProfile up = newProfile(newProject("dep-up", true), "build");
        BuildProfile down = newProfile(newProject("dep-down", true), "build");
        // The downstream profile's project comes first and the upstream's second, matching
        // down.addDependency below.
        Dependency dep = new Dependency(AnthillProject.createAnthillProject(down),
            AnthillProject.createAnthillProject(up));
        dep.setBuildCondition(Dependency.USE_EXISTING);
        down.addDependency(dep);
        dep.store();
        // A build life is stored directly, without running a build, so resolution has one upstream
        // life to select.
        BuildLife upLife = newBuildLife(up);
        uow.commit();
        BuildLifeFactory lives = BuildLifeFactory.getInstance();
        // With no running upstream case, the stored life is selected and there is nothing to wait
        // for.
        assertEquals(upLife, lives.resolveDependency(dep, null).getSelectedBuildLife());
        assertFalse(lives.hasActiveParentsForBuildLife(upLife));

        // A second upstream life whose workflow case is marked RUNNING must be reported as one to
        // wait for.
        BuildLife running = newBuildLife(up);
        WorkflowCase runningCase = new WorkflowCase(running.getOriginatingRequest(), up.getWorkflow(),
            running, new PRelevantData());
        runningCase.setStatus(WorkflowStatusEnum.RUNNING);
        runningCase.store();
        uow.commit();
        assertEquals(Arrays.asList(running.getId()),
            lives.resolveDependency(dep, null).getRunningBuildLivesToWaitFor());
        // With every filter null, the most recent upstream life is the running one, not the first.
        assertEquals(running, lives.restoreMostRecentForStatusStampsAndLabels(up, null, null, null, null));

        // A real downstream build records the first upstream life as its dependency, so that life
        // gains one active parent.
        BuildLife downLife = build(down).getBuildLife();
        assertArrayEquals(new Handle[] {Handle.valueOf(downLife)},
            lives.restoreAllParentsForBuildLife(upLife));
        assertTrue(lives.hasActiveParentsForBuildLife(upLife));
        disconnect();
    }

    @Test
    public void dependencyReportPagesNeitherRepeatNorPadRows() throws Exception {
        connect();
        BuildProfile up = newProfile(newProject("paged-up", true), "build");
        // Two downstream projects depend on the same upstream, so there are at least two
        // dependency rows to page over.
        for (String name : new String[] {"paged-down1", "paged-down2"}) {
            BuildProfile down = newProfile(newProject(name, true), "build");
            Dependency dep = new Dependency(AnthillProject.createAnthillProject(down),
                AnthillProject.createAnthillProject(up));
            down.addDependency(dep);
            dep.store();
        }
        uow.commit();
        DependencyFactory deps = DependencyFactory.getInstance();
        // Page 1 with room for 1000 rows must hold every record, without padding or repeats.
        QueryResult<Dependency> all = deps.restoreForFilter(new QueryFilter(1, 1000, null, false));
        assertEquals(all.getTotalRecords(), all.getResults().size());
        // Page 2 with one row per page must return the row at index 1 of the full list, e.g. the
        // second row overall.
        assertEquals(all.getResults().get(1),
            deps.restoreForFilter(new QueryFilter(2, 1, null, false)).getResults().get(0));
        disconnect();
    }

    @Test
    public void aRestoredBuildLifeLoadsItsChildrenAndItsParents() throws Exception {
        connect();
        BuildLife up = newBuildLife(newProfile(newProject("children-up", true), "build"));
        BuildLife down = newBuildLife(newProfile(newProject("children-down", true), "build"));
        // Gives the downstream life a dependency, status, stamp, property, note, link and label,
        // so each can be checked after a reload.
        down.addDependencyBuildLife(up);
        down.addStatus(newStatuses("Built")[0], new BuildLifeStatusOriginExternal("by hand"));
        down.addManualStamp("1.0", newStampStyle());
        down.setPropertyValue("colour", "blue", false);
        down.addNote("a note");
        down.addLink("docs", "http://localhost/docs");
        Label label = new Label("gold");
        label.store();
        down.addLabel(label);
        uow.commit();
        // Reconnecting discards the objects held locally, so the restore below reads what the
        // server stored.
        disconnect();
        connect();

        BuildLifeFactory lives = BuildLifeFactory.getInstance();
        BuildLife restored = lives.restore(down.getId());
        assertEquals(1, restored.getStatusArray().length);
        assertEquals("Built", restored.getLatestStatusName());
        assertEquals(1, restored.getStampArray().length);
        assertEquals("1.0", restored.getLatestStampValue());
        assertEquals("blue", restored.getPropertyValue("colour").getValue());
        assertEquals("a note", restored.getNotes()[0].getContent());
        assertEquals("http://localhost/docs", restored.getLinks()[0].getUrl());
        assertEquals("gold", restored.getLabelArray()[0].getLabel().getName());
        // The child link and the parent link must agree in both directions after the reload.
        assertArrayEquals(new BuildLife[] {up}, restored.getDependencyBuildLifeArray());
        assertArrayEquals(new BuildLife[] {restored}, lives.restore(up.getId()).getParentBuildLifeArray());
        disconnect();
    }

    @Test
    public void aBuildLifeOthersDependOnStaysActiveWhenItsDeleteIsRefused() throws Exception {
        connect();
        BuildLife up = newBuildLife(newProfile(newProject("refused-up", true), "build"));
        BuildLife down = newBuildLife(newProfile(newProject("refused-down", true), "build"));
        down.addDependencyBuildLife(up);
        uow.commit();
        try {
            // Deleting a life that another one depends on must throw UnableToDeleteException and
            // leave it active.
            up.delete();
            fail("a build life another one depends on was deleted");
        }
        catch (UnableToDeleteException expected) {
        }
        assertTrue(up.isActive());
        // Once the dependent life is deleted and committed, the upstream life can be deleted too.
        down.delete();
        uow.commit();
        up.delete();
        uow.commit();
        disconnect();
        connect();
        assertNull(BuildLifeFactory.getInstance().restore(up.getId()));
        disconnect();
    }

    @Test
    public void whatIsAddedToARestoredBuildLifeIsStoredBesideWhatItHad() throws Exception {
        connect();
        // Two statuses in one group: the first is added now and the second after a reload.
        Status[] statuses = newStatuses("Built", "Tested");
        BuildLife life = newBuildLife(newProfile(newProject("added-to", true), "build"));
        life.addStatus(statuses[0], new BuildLifeStatusOriginExternal("by hand"));
        life.addManualStamp("1.0", newStampStyle());
        life.addNote("first");
        uow.commit();
        disconnect();
        connect();
        // Restores the life in a new session and adds to it, so the stored items must sit beside
        // the new ones.
        life = BuildLifeFactory.getInstance().restore(life.getId());
        life.addStatus(statuses[1], new BuildLifeStatusOriginExternal("by hand"));
        life.addNote("second");
        uow.commit();
        disconnect();
        connect();

        life = BuildLifeFactory.getInstance().restore(life.getId());
        // Statuses keep the order in which they were added: Built first, then Tested.
        assertEquals(2, life.getStatusArray().length);
        assertEquals("Built", life.getStatusArray()[0].getStatus().getName());
        assertEquals("Tested", life.getStatusArray()[1].getStatus().getName());
        assertEquals("1.0", life.getLatestStampValue());
        assertEquals(2, life.getNotes().length);
        assertEquals("second", life.getNotes()[1].getContent());
        disconnect();
    }

    @Test
    public void dashboardsActivityReportsViewersAndJobUseFindTheDataMade() throws Exception {
        connect();
        Project project = newProject("look-up", true);
        BuildProfile profile = newProfile(project, "build");
        // Only the first job is wired into the workflow definition; the second stays unused for
        // the isInUse check.
        JobConfig job = new GenericJobConfig(project);
        job.setName("look-up-job");
        JobConfig unusedJob = new GenericJobConfig(project);
        unusedJob.setName("look-up-unused");
        WorkflowDefinition def = new WorkflowDefinition(profile.getWorkflow());
        WorkflowDefinitionJobConfig defJob = new WorkflowDefinitionJobConfig();
        defJob.setWorkflowDefinition(def);
        defJob.setJobConfig(job);
        def.addRootWorkflowJob(defJob);
        profile.getWorkflow().setWorkflowDefinition(def);
        // A project that is not life-cycle based, whose workflow is used for the operational
        // request.
        Project opsProject = newProject("look-up-ops", false);
        Workflow deploy = newWorkflow(opsProject, "deploy");
        job.store();
        unusedJob.store();
        def.store();
        defJob.store();
        uow.commit();
        // Runs an originating request for the profile, then finds the workflow case that it
        // started.
        BuildRequest request = build(BuildRequest.createOriginatingRequest(profile, uow.getUser(),
            RequestSourceEnum.MANUAL, uow.getUser()));
        WorkflowCase buildCase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
        // An operational request on the deploy workflow in the shared environment, run through
        // runWorkflow because it has no build profile.
        BuildRequest opsRequest = build(BuildRequest.createOperationalRequest(deploy, env, uow.getUser(),
            RequestSourceEnum.MANUAL, uow.getUser()));

        // A job trace tied to the build's workflow case, with a start date of now, so that today's
        // test report can find it.
        BuildLifeJobTrace trace = new BuildLifeJobTrace(new BuildLifeJobRequest("look-up-job", profile, null,
            null, defJob, buildCase, null), null);
        trace.setStartDate(new Date());
        trace.store();
        TestReport report = new TestReport();
        report.setJobTrace(trace);
        report.setName("unit");
        // Five tests, four successes and one failure, expected back in the daily summary.
        report.setNumberOfTests(5);
        report.setNumberOfSuccesses(4);
        report.setNumberOfFailures(1);
        report.store();
        GitRepository repo = new GitRepository();
        repo.setName("look-up-repo");
        ScriptedSourceViewer viewer = new ScriptedSourceViewer();
        viewer.setName("look-up-viewer");
        viewer.store();
        repo.setSourceViewer(viewer);
        repo.store();
        RepositoryUser dev = new RepositoryUser();
        dev.setName("dev");
        dev.setRepository(repo);
        dev.store();
        RepositoryChangeSet changeSet = new RepositoryChangeSet();
        changeSet.setRepository(repo);
        changeSet.setRepositoryUser(dev);
        changeSet.setChangeDate(new Date());
        changeSet.store();
        RepositoryChange change = new RepositoryChange();
        change.setChangeSet(changeSet);
        change.store();
        // Attaches the change set to the build life, so that commit and change counts for the
        // project and workflow see it.
        request.getBuildLife().addChangeSet(changeSet);
        request.getBuildLife().store();
        BuildRequest delayed = BuildRequest.createOriginatingRequest(profile, uow.getUser(),
            RequestSourceEnum.MANUAL, uow.getUser());
        // A request stored in the DELAYED_BUILD state is expected to be first in the admin's
        // current activity.
        delayed.setStatus(BuildRequestStatusEnum.DELAYED_BUILD);
        delayed.store();
        uow.commit();

        BuildLifeWorkflowCaseSummaryFilter filter = new BuildLifeWorkflowCaseSummaryFilter(0, 10);
        filter.setProject(project);
        // Both dashboard filters start at 0 with 10 rows, and the newest case for each project is
        // expected first.
        assertEquals(buildCase.getId(), DashboardFactory.getInstance()
            .getAllBuildLifeWorkflowSummariesByFilter(filter).getResults().get(0).getCaseId());
        OperationsWorkflowCaseSummaryFilter opsFilter = new OperationsWorkflowCaseSummaryFilter(0, 10);
        opsFilter.setProject(opsProject);
        assertEquals(WorkflowCaseFactory.getInstance().restoreForBuildRequest(opsRequest).getId(),
            OperationsDashboardFactory.getInstance().getAllWorkflowSummariesByFilter(opsFilter).getResults()
                .get(0).getCaseId());
        assertEquals(delayed.getId().longValue(), CurrentActivityFactory.getInstance()
            .getActivity(new CurrentActivityFilter(uow.getUser())).getRequests().get(0).getId());

        Calendar today = Calendar.getInstance();
        // Today is used as both the start and the end of the report range.
        List<DailyTestReportSummary> tests =
            new TestReporting().getDailyProjectsTestReportSummary(project, today, today);
        // Joins the four fields into one string so that a mismatch shows them all at once.
        assertEquals("unit 5 4 1", tests.get(0).getReportName() + " " + tests.get(0).getNumberOfTests() + " "
            + tests.get(0).getNumberOfSuccesses() + " " + tests.get(0).getNumberOfFailures());
        SourceChangeReporting changes = new SourceChangeReporting();
        CommitsPerDay commits = changes.getCommitsPerDayForProject(project, today, today).get(0);
        // The workflow is named after the profile by newProfile, and one change set gives one
        // commit.
        assertEquals("build 1", commits.getWorkflowName() + " " + commits.getCommits());
        assertEquals(Long.valueOf(1),
            changes.getChangesPerDayForWorkflow(profile.getWorkflow(), today, today).get(0).getChanges());

        SourceViewerFactory viewers = SourceViewerFactory.getInstance();
        assertEquals("look-up-viewer", viewers.restore(viewer.getId()).getName());
        // The stored viewer must be the only one that restoreAll returns.
        assertEquals(Arrays.asList(viewer), Arrays.asList(viewers.restoreAll()));
        assertArrayEquals(new String[] {"look-up-repo"}, viewers.getRepoNamesUsingSourceViewer(viewer));
        // The job linked through the workflow definition is in use; the unlinked one is not.
        assertTrue(job.isInUse());
        assertFalse(unusedJob.isInUse());
        disconnect();
    }

    /**
     * Opens an admin connection and a unit of work, and stores both in the fields.
     */
    private void connect() throws Exception {
        client = TestServer.shared().connectAdmin();
        uow = client.createUnitOfWork();
    }

    /**
     * Closes the unit of work without committing; callers commit first.
     */
    private void disconnect() throws Exception {
        uow.close();
        client.disconnect();
    }

    /**
     * A project under Root whose environment group holds the environment, with no quiet period.
     */
    private Project newProject(String name, boolean lifeCycleBased) throws Exception {
        // The first call in a test names the shared server group after its own project.
        if (env == null) {
            env = new ServerGroup();
            env.setName(name + "-env");
            env.store();
        }
        // Each project gets an environment group of its own, holding the shared server group.
        EnvironmentGroup envGroup = new EnvironmentGroup();
        envGroup.setName(name + "-envs");
        envGroup.addServerGroup(env);
        envGroup.store();
        Project project = new Project(FolderFactory.getInstance().restoreRoot());
        project.setName(name);
        project.setEnvironmentGroup(envGroup);
        project.setQuietPeriodConfig(new QuietPeriodConfigNone());
        project.setLifeCycleBased(lifeCycleBased);
        project.store();
        return project;
    }

    private Workflow newWorkflow(Project project, String name) {
        // Every workflow is tied to the shared server group.
        Workflow workflow = new Workflow(project);
        workflow.setName(name);
        workflow.addServerGroup(env);
        workflow.store();
        return workflow;
    }

    private BuildProfile newProfile(Project project, String name) {
        // The profile's workflow takes the profile's name.
        BuildProfile profile = new BuildProfile(project, name);
        profile.setWorkflow(newWorkflow(project, name));
        profile.store();
        return profile;
    }

    /**
     * Statuses of the given names in a status group of their own.
     */
    private Status[] newStatuses(String... names) {
        // The group is named after the first status, so at least one name is required or names[0]
        // throws.
        StatusGroup group = new StatusGroup();
        group.setName(names[0] + " statuses");
        Status[] statuses = new Status[names.length];
        for (int i = 0; i < names.length; i++) {
            statuses[i] = new Status();
            statuses[i].setName(names[i]);
            group.addStatus(statuses[i]);
        }
        group.store();
        return statuses;
    }

    private StampStyle newStampStyle() {
        // Each call stores a new group, with the same names each time.
        StampStyleGroup group = new StampStyleGroup();
        group.setName("release stamps");
        StampStyle style = new StampStyle(group);
        style.setName("release");
        group.addStampStyle(style);
        group.store();
        return style;
    }

    private BuildLife newBuildLife(BuildProfile profile) {
        // Stores a request and a build life directly, without running anything.
        BuildRequest request = BuildRequest.createOriginatingRequest(profile, uow.getUser(),
            RequestSourceEnum.MANUAL, uow.getUser());
        request.store();
        BuildLife life = new BuildLife(request);
        life.store();
        return life;
    }

    private BuildRequest build(BuildProfile profile) throws Exception {
        BuildRequest request = BuildRequest.createOriginatingRequest(profile, uow.getUser(),
            RequestSourceEnum.MANUAL, uow.getUser());
        // The request is marked forced before it is run.
        request.setForcedFlag(true);
        return build(request);
    }

    /**
     * Runs the request and waits for its workflow run to end; returns the request as it is then.
     */
    private BuildRequest build(BuildRequest request) throws Exception {
        // Stored and committed before running, so that the server works on a saved request.
        request.store();
        uow.commit();
        if (request.getBuildProfile() != null) {
            BuildService.getInstance().runBuild(request);
        }
        else {
            BuildService.getInstance().runWorkflow(request);
        }
        // Polls up to 120 times, 500 ms apart, so about 60 seconds before giving up.
        for (int i = 0; i < 120; i++) {
            Thread.sleep(500);
            // A new unit of work on each pass, so the workflow case is read as the server holds it
            // now.
            uow.close();
            uow = client.createUnitOfWork();
            WorkflowCase workflowCase = WorkflowCaseFactory.getInstance().restoreForBuildRequest(request);
            // The case may still be missing or without an end date; only an end date stops the
            // loop.
            if (workflowCase != null && workflowCase.getEndDate() != null) {
                return BuildRequestFactory.getInstance().restore(request.getId());
            }
        }
        throw new AssertionError("the workflow of request " + request.getId() + " did not end");
    }
}
