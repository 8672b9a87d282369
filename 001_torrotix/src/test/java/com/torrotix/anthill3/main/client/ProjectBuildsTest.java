/*
 * Runs server features against a build history made through the admin remote client on the shared
 * test server: event scripts, a stored report, per-day build metrics, project and lifecycle model
 * XML import, dashboard paging, build life lookup, build summaries, a step duplicate, activity
 * filtering and model migration. The first test to connect creates the builds project, its
 * workflow and one 90-second build in createProjectWithABuild, and keeps them in static fields for
 * the later tests. Every test gets its own client and unit of work, both closed after it. Tests
 * that need more builds make their own projects through newProfile, so the builds project keeps a
 * single build.
 */
package com.torrotix.anthill3.main.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.dashboard.BuildLifeWorkflowCaseSummary;
import com.torrotix.anthill3.dashboard.DashboardFactory;
import com.torrotix.anthill3.dashboard.myactivity.MyActivityFactory;
import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.eventscript.Script;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobRequest;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelMigration;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelMigrationException;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.ProjectFactory;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.anthill3.domain.summary.buildworkflow.BuildWorkflowSummaryFactory;
import com.torrotix.anthill3.domain.trigger.event.EventTrigger;
import com.torrotix.anthill3.domain.workflow.RunWorkflowStepConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.anthill3.exception.ProcessResult;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.metrics.BarGraphData;
import com.torrotix.anthill3.metrics.MetricsFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.anthill3.services.report.ReportOutput;
import com.torrotix.anthill3.services.report.ReportRow;
import com.torrotix.anthill3.services.report.ReportService;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.xml.DOMUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * As admin through the remote client, on the shared server: a project with a job, a lifecycle
 * model without artifact set group or cleanup config, and one ended build of 90 seconds (its
 * build life, workflow case and job trace stored as a build leaves them).
 */
public class ProjectBuildsTest {

    /**
     * These are static so they outlive the per-test instances JUnit makes; they are set only after
     * the whole build history has been committed.
     */
    private static Project project;
    private static Workflow workflow;
    private static BuildLifeJobTrace trace;

    private AnthillClient client;
    /**
     * Tests that reopen a unit of work reassign this field, so disconnect closes whichever one is
     * current.
     */
    private UnitOfWork uow;

    @Before
    public void connect() throws Exception {
        client = TestServer.shared().connectAdmin();
        uow = client.createUnitOfWork();
        // The check runs after uow exists because createProjectWithABuild commits through it.
        if (project == null) {
            createProjectWithABuild();
        }
    }

    @After
    public void disconnect() throws Exception {
        // The unit of work came from the client, so it is closed before the client disconnects.
        uow.close();
        client.disconnect();
    }

    /**
     * Stores the history in four commits, each made after the objects it needs. First come
     * statuses, stamps, model, environment and project; then workflow, profile, definition and
     * job; then request, build life and workflow case; and last the job trace of that case.
     */
    private void createProjectWithABuild() throws Exception {
        LifeCycleModel model = new LifeCycleModel();
        StatusGroup statuses = new StatusGroup();
        StampStyleGroup stamps = new StampStyleGroup();
        // The status and stamp style groups are stored before the model that refers to them.
        statuses.store();
        stamps.store();
        model.setStatusGroup(statuses);
        model.setStampStyleGroup(stamps);
        model.setName("builds model");
        model.store();
        ServerGroup env = new ServerGroup();
        env.setName("builds env");
        env.store();
        EnvironmentGroup envs = new EnvironmentGroup();
        envs.setName("builds envs");
        // This is the only server group in envs, which newProfile later takes as the first entry
        // of the array.
        envs.addServerGroup(env);
        envs.store();
        Project p = new Project("builds");
        p.setLifeCycleModel(model);
        p.setEnvironmentGroup(envs);
        p.store();
        uow.commit();

        Workflow w = p.createWorkflow("build");
        BuildProfile profile = new BuildProfile(p, "build");
        profile.setWorkflow(w);
        w.addServerGroup(env);
        WorkflowDefinition definition = new WorkflowDefinition(w);
        definition.setName("build");
        w.setWorkflowDefinition(definition);
        GenericJobConfig job = new GenericJobConfig(p);
        job.setName("compile");
        WorkflowDefinitionJobConfig definitionJob = new WorkflowDefinitionJobConfig();
        definitionJob.setWorkflowDefinition(definition);
        definitionJob.setJobConfig(job);
        // The definition's single root job uses the default pre-condition script.
        definitionJob.setJobPreConditionScript(JobPreConditionScriptFactory.getInstance().restoreDefault());
        definition.addRootWorkflowDefinitionJobConfig(definitionJob);
        w.store();
        profile.store();
        definition.store();
        job.store();
        uow.commit();

        BuildRequest request = new BuildRequest(profile, uow.getUser(), RequestSourceEnum.MANUAL, uow.getUser());
        BuildLife life = new BuildLife(request);
        WorkflowCase run = new WorkflowCase(request, w, life, null);
        Date end = new Date();
        // Starting 90000 ms before the end gives the 90-second duration that
        // perDayBuildMetricsCountTheProjectsBuild expects.
        run.setStartDate(new Date(end.getTime() - 90000));
        run.setEndDate(end);
        run.setStatus(WorkflowStatusEnum.COMPLETE);
        request.store();
        life.store();
        run.store();
        uow.commit();
        BuildLifeJobTrace t = new BuildLifeJobTrace(
                new BuildLifeJobRequest("compile", profile, null, null, definitionJob, run, null), null);
        // The trace spans the same time as the case and ends in SUCCESS, which the report test
        // expects to read as Success.
        t.setStartDate(run.getStartDate());
        t.setEndDate(end);
        t.setStatus(JobStatusEnum.SUCCESS);
        t.store();
        uow.commit();
        // These are assigned only after the last commit, so a failure above leaves project null
        // and the next test tries again.
        project = p;
        workflow = w;
        trace = t;
    }

    @Test
    public void eventScriptsRunInEachLanguageAndASyntaxErrorIsReported() throws Exception {
        ScriptGroup group = new ScriptGroup(true);
        group.setName("event scripts");
        group.store();
        String[][] scripts = {
            {"beanshell", "org.apache.log4j.Logger.getLogger(\"script\").info(\"beanshell ran for \" + project.getName()); return null;"},
            {"groovy", "org.apache.log4j.Logger.getLogger('script').info('groovy ran for ' + project.name); null"},
            {"javascript", "Packages.org.apache.log4j.Logger.getLogger('script').info('javascript ran for ' + project.getName()); null;"},
            {"groovy", "return ("}};
        // Two bodies are groovy, so the name adds the body length to keep every script and trigger
        // name distinct.
        for (String[] language2body : scripts) {
            Script script = new Script(true);
            script.setName(language2body[0] + " " + language2body[1].length());
            script.setLanguage(language2body[0]);
            script.setBody(language2body[1]);
            script.setScriptGroup(group);
            script.store();
            EventTrigger trigger = new EventTrigger(true);
            trigger.setName(script.getName());
            trigger.setWorkflow(workflow);
            trigger.setEventScript(script);
            trigger.store();
        }
        uow.commit();

        // The last line is the error reported for the groovy body that does not parse.
        String[] expected = {"beanshell ran for builds", "groovy ran for builds", "javascript ran for builds",
            "Evaluating a script resulted in an exception: return ("};
        // One 30-second deadline covers all four lines together; each line is awaited in turn,
        // polling the server log every 200 ms.
        long deadline = System.currentTimeMillis() + 30000;
        for (String line : expected) {
            while (!TestServer.shared().log().contains(line)) {
                // On timeout, the failure message carries the whole log.
                assertTrue(line + " not in the log:\n" + TestServer.shared().log(), System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void runReportRunsAStoredReportAndRefusesAnUnknownOne() throws Exception {
        ReportService reports = ReportService.getInstance();
        ReportOutput output = reports.runReport("ProjectStatus");
        ReportRow row = null;
        // Every row is scanned, and if several are named builds the last one wins.
        for (ReportRow r : output.getRowArray()) {
            if (r.getColumnValue("ProjectName").equals("builds")) {
                row = r;
            }
        }
        assertEquals("Success", row.getColumnValue("LastBuildStatus"));
        // BuildId is compared with the id of the stored job trace, not with the id of the build
        // life.
        assertEquals(String.valueOf(trace.getId()), row.getColumnValue("BuildId"));
        try {
            reports.runReport("NoSuchReport");
            fail("ran NoSuchReport");
        }
        catch (AnthillException e) {
            assertEquals("Did not find report named: NoSuchReport", e.getMessage());
        }
    }

    @Test
    public void perDayBuildMetricsCountTheProjectsBuild() throws Exception {
        MetricsFactory metrics = MetricsFactory.getInstance();
        // The server-wide series depends on every project, so only its being non-empty is checked.
        assertTrue(metrics.getBuildsAndAvgTimesPerDay().length > 0);
        BarGraphData[][] ofProject = {metrics.getBuildsAndAvgTimesPerDayForProject(new Handle(project)),
            metrics.getBuildsAndAvgTimesPerDayForWorkflow(new Handle(workflow))};
        for (BarGraphData[] days : ofProject) {
            assertEquals(1, days.length);
            // The builds project has one build, so there is one day bar, whose value is 90: the
            // 90000 ms of that build in seconds.
            assertEquals(Long.valueOf(90), days[0].getValue());
        }
    }

    @Test
    public void exportedProjectImportsUnderANewNameIntoTheExistingModel() throws Exception {
        Project exported = ProjectFactory.getInstance().restoreForName("builds");
        Document doc = XMLImporterExporter.exportXML(exported, "project");
        // Only the project's name is changed; the life-cycle model in the export keeps its name.
        Element name = DOMUtils.getFirstChild(DOMUtils.getFirstChild(doc.getDocumentElement(), "project"), "name");
        name.setTextContent("builds imported");
        XMLImportContext context = XMLImporterExporter.importXML(doc);
        // Every process result of the import must be below ERROR, and its description is used as
        // the failure message.
        for (ProcessResult result : context.getResultException().getProcessResults()) {
            assertTrue(result.getDescription(), result.getSeverity() != Severity.ERROR);
        }
        // Committing, closing and opening a new unit of work makes the checks below read what the
        // import stored.
        uow.commit();
        uow.close();
        uow = client.createUnitOfWork();

        Project imported = ProjectFactory.getInstance().restoreForName("builds imported");
        // The same model id shows that the import reused the existing model rather than making
        // another.
        assertEquals(exported.getLifeCycleModel().getId(), imported.getLifeCycleModel().getId());
        assertEquals("compile", imported.getJobConfigArray()[0].getName());
        assertEquals("build", imported.getWorkflow("build").getWorkflowDefinition().getName());
    }

    @Test
    public void exportedProjectImportsANewModelWhoseCleanupConfigCarriesItsName() throws Exception {
        Document doc = XMLImporterExporter.exportXML(ProjectFactory.getInstance().restoreForName("builds"), "project");
        Element name = DOMUtils.getFirstChild(DOMUtils.getFirstChild(doc.getDocumentElement(), "project"), "name");
        name.setTextContent("builds new model");
        // Renaming the model as well makes the import produce a model named new model, separate
        // from the existing one.
        Element model = DOMUtils.getFirstChild(doc.getDocumentElement(), "life-cycle-model");
        DOMUtils.getFirstChild(model, "name").setTextContent("new model");
        // the model as made above, without the cleanup config that the other import gives it
        Element cleanup = DOMUtils.getFirstChild(model, "cleanup-config");
        if (cleanup != null) {
            model.removeChild(cleanup);
        }
        XMLImporterExporter.importXML(doc);
        uow.commit();
        uow.close();
        uow = client.createUnitOfWork();

        LifeCycleModel imported = ProjectFactory.getInstance().restoreForName("builds new model").getLifeCycleModel();
        assertEquals("new model", imported.getName());
        // The new model's cleanup config is named after it, so new model gives new model Cleanup.
        assertEquals("new model Cleanup", imported.getCleanupConfig().getName());
    }

    @Test
    public void buildLifeFilterPagesShowEachRunOnce() throws Exception {
        BuildProfile profile = newProfile("paged");
        Project p = profile.getProject();
        Workflow w = profile.getWorkflow();
        List<Long> lives = new ArrayList<Long>();
        // Each build life and its workflow case are committed on their own, and the ids are kept
        // in the order they were made.
        for (int i = 0; i < 3; i++) {
            BuildRequest request = new BuildRequest(profile, uow.getUser(), RequestSourceEnum.MANUAL, uow.getUser());
            BuildLife life = new BuildLife(request);
            request.store();
            life.store();
            new WorkflowCase(request, w, life, null).store();
            uow.commit();
            lives.add(life.getId());
        }

        List<Long> byProject = new ArrayList<Long>();
        List<Long> byWorkflow = new ArrayList<Long>();
        for (int page = 1; page <= 3; page++) {
            // A page size of one over three pages walks the three runs one at a time, sorted on
            // id.
            QueryFilter filter = new QueryFilter(page, 1, "id", false);
            for (BuildLifeWorkflowCaseSummary run : DashboardFactory.getInstance()
                    .restoreForBuildLifeFilterAndProject(p, filter).getResults()) {
                byProject.add(run.getBuildLifeId());
            }
            for (BuildLifeWorkflowCaseSummary run : DashboardFactory.getInstance()
                    .restoreForBuildLifeFilterAndWorkflow(w, filter).getResults()) {
                byWorkflow.add(run.getBuildLifeId());
            }
        }
        // Both queries must return exactly the lives made, in creation order, with none repeated
        // or skipped across pages.
        assertEquals(lives, byProject);
        assertEquals(lives, byWorkflow);
    }

    /**
     * The most recent completed build of a profile that has a given property is found behind a
     * newer build that has been archived.
     */
    @Test
    public void buildWithAPropertyIsFoundBehindANewerArchivedOne() throws Exception {
        BuildProfile profile = newProfile("archiving");
        BuildLife[] lives = new BuildLife[2];
        // Both lives carry flavor=plain and are committed one after the other, so lives[1] is the
        // newer.
        for (int i = 0; i < lives.length; i++) {
            BuildRequest request = new BuildRequest(profile, uow.getUser(), RequestSourceEnum.MANUAL, uow.getUser());
            lives[i] = new BuildLife(request);
            lives[i].setProperty("flavor", "plain");
            request.store();
            lives[i].store();
            uow.commit();
        }
        // Archiving the newer one leaves lives[0] as the answer the lookup must give.
        lives[1].archive();
        uow.commit();

        Properties flavor = new Properties();
        flavor.setProperty("flavor", "plain");
        assertEquals(lives[0],
            BuildLifeFactory.getInstance().restoreMostRecentCompletedForProfileAndProperties(profile, flavor));
    }

    /**
     * The summary of an ended build whose build life is active reads as active.
     */
    @Test
    public void summaryOfAnActiveBuildLifeReadsActive() throws Exception {
        BuildProfile profile = newProfile("summarized");
        BuildRequest request = new BuildRequest(profile, uow.getUser(), RequestSourceEnum.MANUAL, uow.getUser());
        BuildLife life = new BuildLife(request);
        WorkflowCase run = new WorkflowCase(request, profile.getWorkflow(), life, null);
        // The case runs on the single server group of the profile's workflow and is complete, with
        // equal start and end times.
        run.setServerGroup(profile.getWorkflow().getServerGroupArray()[0]);
        run.setStartDate(new Date());
        run.setEndDate(new Date());
        run.setStatus(WorkflowStatusEnum.COMPLETE);
        request.store();
        life.store();
        run.store();
        uow.commit();
        // The summary is built from the run only after the run is committed, and is stored in its
        // own commit.
        new BuildWorkflowSummary(run).store();
        uow.commit();
        uow.close();
        // The summary is read back in a unit of work that never held these objects.
        uow = client.createUnitOfWork();

        assertTrue(BuildWorkflowSummaryFactory.getInstance().restoreForBuildLifeId(life.getId()).isBuildLifeActive());
    }

    /**
     * A step that runs a workflow and environment given by name keeps both names when duplicated.
     */
    @Test
    public void duplicatedRunWorkflowStepKeepsItsWorkflowAndEnvironmentNames() throws Exception {
        RunWorkflowStepConfig step = new RunWorkflowStepConfig();
        step.setWorkflowName("deploy");
        step.setEnvironmentName("staging");

        RunWorkflowStepConfig copy = step.duplicate();

        assertEquals("deploy", copy.getWorkflowName());
        assertEquals("staging", copy.getEnvironmentName());
    }

    /**
     * A stored project with a build workflow and its profile, on the model and environments of
     * the builds project.
     */
    private BuildProfile newProfile(String projectName) throws Exception {
        // This depends on createProjectWithABuild having run, which connect ensures.
        Project builds = ProjectFactory.getInstance().restoreForName("builds");
        Project p = new Project(projectName);
        p.setLifeCycleModel(builds.getLifeCycleModel());
        p.setEnvironmentGroup(builds.getEnvironmentGroup());
        p.store();
        Workflow w = p.createWorkflow("build");
        // The workflow runs on the first and only server group of the builds environments.
        w.addServerGroup(builds.getEnvironmentGroup().getServerGroupArray()[0]);
        BuildProfile profile = new BuildProfile(p, "build");
        profile.setWorkflow(w);
        w.store();
        profile.store();
        // The commit stores the project, workflow and profile before any builds are made against
        // them.
        uow.commit();
        return profile;
    }

    @Test
    public void myActivityFilterIgnoresAnUnknownField() throws Exception {
        // This asks for page 1 of up to 10 rows, with no sort field.
        QueryFilter filter = new QueryFilter(1, 10, null, false);
        filter.addFilterValue("project", "builds");
        // The one expected record matches the single workflow case stored for this workflow.
        assertEquals(1, MyActivityFactory.getInstance().getMyActivityWithFilter(filter, workflow.getId()).getTotalRecords());
    }

    @Test
    public void modelImportedWithoutItsCleanupConfigKeepsTheOneItHas() throws Exception {
        LifeCycleModel model = newModel("kept cleanup model", true);
        // The cleanup config is built on the model's own status group.
        CleanupConfig cleanup = new CleanupConfig(model.getStatusGroup());
        cleanup.setName("kept cleanup");
        cleanup.store();
        model.setCleanupConfig(cleanup);
        uow.commit();
        // The id is kept to show that the import left the same cleanup config in place.
        Long cleanupId = cleanup.getId();
        Document doc = XMLImporterExporter.exportXML(model, "life-cycle-model");
        Element exported = DOMUtils.getFirstChild(doc.getDocumentElement(), "life-cycle-model");
        // Removing the element gives an export that has no cleanup config.
        exported.removeChild(DOMUtils.getFirstChild(exported, "cleanup-config"));
        XMLImporterExporter.importXML(doc);
        uow.commit();
        uow.close();
        uow = client.createUnitOfWork();

        assertEquals(cleanupId, LifeCycleModelFactory.getInstance().restoreForName("kept cleanup model")
            .getCleanupConfig().getId());
    }

    @Test
    public void modelImportedWithAStampStyleItLacksStoresTheStyleInItsGroup() throws Exception {
        LifeCycleModel model = newModel("stamp style import model", false);
        StampStyle style = new StampStyle(true);
        style.setName("nightly");
        model.getStampStyleGroup().addStampStyle(style);
        style.store();
        uow.commit();
        Document doc = XMLImporterExporter.exportXML(model, "life-cycle-model");
        Element group = DOMUtils.getFirstChild(DOMUtils.getFirstChild(doc.getDocumentElement(), "life-cycle-model"),
            "stamp-style-group");
        Element exportedStyle = DOMUtils.getFirstChild(DOMUtils.getFirstChild(group, "stamp-styles"), "stamp-style");
        // Renaming the exported style to release gives the import a style the stored group lacks,
        // since that group holds only nightly.
        DOMUtils.getFirstChild(exportedStyle, "name").setTextContent("release");
        XMLImporterExporter.importXML(doc);
        uow.commit();
        uow.close();
        uow = client.createUnitOfWork();

        assertNotNull(LifeCycleModelFactory.getInstance().restoreForName("stamp style import model")
            .getStampStyleGroup().getStampStyle("release"));
    }

    @Test
    public void migrationLeavingAStatusUnmappedIsRefusedAndModelsWithoutCleanupConfigDelete() throws Exception {
        // The old model has a status named Tested that the target model lacks.
        LifeCycleModel old = newModel("migrated from", true, "Tested");
        LifeCycleModel target = newModel("migrated to", false);
        uow.commit();
        try {
            new LifeCycleModelMigration(old, target).migrate();
            fail("migrated without a status for Tested");
        }
        catch (LifeCycleModelMigrationException e) {
            // The migration is refused with a message naming the unmapped status.
            assertEquals("No status mapped for Tested", e.getMessage());
        }
        // Neither model has a cleanup config, and both must delete: after the commit, neither name
        // can be restored.
        old.delete();
        target.delete();
        uow.commit();
        assertNull(LifeCycleModelFactory.getInstance().restoreForName("migrated from"));
        assertNull(LifeCycleModelFactory.getInstance().restoreForName("migrated to"));
    }

    /**
     * A stored model with a stamp style group, the built-in statuses and those of the given names,
     * and no cleanup config.
     */
    private LifeCycleModel newModel(String name, boolean withArtifactSetGroup, String... statusNames) {
        // Each given name becomes an extra status in a new group; with no names, the group stays
        // as constructed.
        StatusGroup statuses = new StatusGroup();
        for (String statusName : statusNames) {
            Status status = new Status();
            status.setName(statusName);
            statuses.addStatus(status);
        }
        // Both groups are stored before the model that refers to them, as in
        // createProjectWithABuild.
        statuses.store();
        StampStyleGroup stamps = new StampStyleGroup();
        stamps.store();
        LifeCycleModel model = new LifeCycleModel();
        model.setStatusGroup(statuses);
        model.setStampStyleGroup(stamps);
        // Only some callers want an artifact set group, which is stored before it is attached.
        if (withArtifactSetGroup) {
            ArtifactSetGroup sets = new ArtifactSetGroup();
            sets.store();
            model.setArtifactSetGroup(sets);
        }
        model.setName(name);
        model.store();
        return model;
    }
}
