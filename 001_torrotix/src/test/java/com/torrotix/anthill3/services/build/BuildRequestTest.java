/*
 * Integration tests that build projects, workflows and build profiles through an admin client on
 * the shared server. They request builds manually, by schedule, by event and by dependency, then
 * poll the stored requests and workflow cases until they reach the expected state. The server has
 * no licence, so each workflow fails when its job is refused, and assertRefused looks for that
 * refusal in the server log. One unit of work is current throughout a test: connect opens it,
 * commit swaps it for a fresh one, and disconnect closes it. Object names get a nanoTime prefix so
 * they don't collide with those of other tests on the shared server.
 */
package com.torrotix.anthill3.services.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.builder.shellscript.ShellScriptBuildStepConfig;
import com.torrotix.anthill3.domain.builder.shellscript.ShellScriptBuilder;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.eventscript.Script;
import com.torrotix.anthill3.domain.jobconfig.generic.GenericJobConfig;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.Dependency;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.file.FileRepository;
import com.torrotix.anthill3.domain.schedule.interval.IntervalSchedule;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.singleton.cleanup.Cleanup;
import com.torrotix.anthill3.domain.singleton.cleanup.CleanupFactory;
import com.torrotix.anthill3.domain.source.file.FileSourceConfig;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.trigger.event.EventTrigger;
import com.torrotix.anthill3.domain.trigger.scheduled.ScheduledTrigger;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinition;
import com.torrotix.anthill3.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.cleanup.CleanupService;
import com.torrotix.codestation2.domain.project.AnthillProject;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Builds requested through the remote client on the shared server run through request, workflow
 * and job graph until the job service refuses their jobs for want of a licence.
 */
public class BuildRequestTest {

    /**
     * Exact log text, quoted whenever it is used in a regex.
     */
    private static final String REFUSED = "Unable to process the job request: No valid license found.";

    private TestServer server;
    private AnthillClient client;
    private String name;

    @Before
    public void connect() throws Exception {
        server = TestServer.shared();
        client = server.connectAdmin();
        // Opened here so setup code can store objects right away.
        client.createUnitOfWork();
        name = "p" + System.nanoTime();
    }

    @After
    public void disconnect() throws Exception {
        UnitOfWork.getCurrent().close();
        client.disconnect();
    }

    @Test
    public void lifeCycleBuildRecordsItsBuildLifeToTheLicenceRefusal() throws Exception {
        BuildProfile profile = lifeCycleProfile("", true);
        BuildService.getInstance().runBuild(originatingRequest(profile));

        BuildRequest request = awaitRequest(profile, RequestSourceEnum.MANUAL,
            BuildRequestStatusEnum.BUILD_LIFE_CREATED);
        // A non-null id shows the build life was persisted.
        assertNotNull(request.getBuildLife().getId());
        assertEquals(request.getBuildLife(), awaitFailedCase(profile.getWorkflow()).getBuildLife());
        assertRefused(name);
    }

    @Test
    public void requestWithoutSourceConfigFails() throws Exception {
        BuildProfile profile = lifeCycleProfile("", false);
        BuildService.getInstance().runBuild(originatingRequest(profile));

        awaitRequest(profile, RequestSourceEnum.MANUAL, BuildRequestStatusEnum.FAILED);
        assertTrue(server.log().contains("No Source-Config found for this originating-workflow!"));
    }

    @Test
    public void intervalScheduleAndEventTriggerEachRequestABuild() throws Exception {
        Workflow operations = operationsWorkflow();
        BuildProfile profile = lifeCycleProfile("", true);

        IntervalSchedule schedule = new IntervalSchedule();
        schedule.setName(name + " every minute");
        schedule.setBuildInterval(1);
        schedule.store();
        ScheduledTrigger scheduled = new ScheduledTrigger();
        scheduled.setName("every minute");
        scheduled.setWorkflow(profile.getWorkflow());
        scheduled.setForced(true);
        scheduled.store();
        // The trigger is committed before it is linked to the schedule; both are stored again so
        // the link is saved by the next commit.
        commit();
        scheduled.setSchedule(schedule);
        scheduled.store();
        schedule.store();

        ScriptGroup group = new ScriptGroup();
        group.setName(name + " scripts");
        group.store();
        // The group is committed before the script refers to it.
        commit();
        Script script = new Script();
        script.setName(name + " when the operations workflow ends");
        script.setLanguage("beanshell");
        script.setScriptGroup(group);
        // The BeanShell body returns an EventFilter matching WorkflowEndEvent for the operations
        // workflow only, restored by its id inlined as a long literal.
        script.setBody("import com.torrotix.anthill3.services.event.*;"
            + " import com.torrotix.anthill3.services.event.criteria.*;"
            + " import com.torrotix.anthill3.domain.workflow.*;"
            + " criteria = new Criteria[] { new FieldEqualsCriteria(\"workflow\","
            + " WorkflowFactory.getInstance().restore(" + operations.getId() + "L)) };"
            + " return new EventFilter() { Class getEventClass() { return WorkflowEndEvent.class; }"
            + " Criteria[] getCriteria() { return criteria; } };");
        script.store();
        EventTrigger event = new EventTrigger();
        event.setName("when the operations workflow ends");
        event.setWorkflow(profile.getWorkflow());
        event.setEventScript(script);
        event.setForced(true);
        event.store();
        commit();
        // The operations workflow has one environment, added in workflow(), so index 0 is that
        // environment.
        BuildService.getInstance().runWorkflow(BuildRequest.createOperationalRequest(operations,
            operations.getServerGroupArray()[0], user(), RequestSourceEnum.MANUAL, user()));

        awaitRequest(profile, RequestSourceEnum.EVENT, BuildRequestStatusEnum.BUILD_LIFE_CREATED);
        awaitRequest(profile, RequestSourceEnum.SCHEDULED, BuildRequestStatusEnum.BUILD_LIFE_CREATED);
        // awaitCases returns only when there are exactly two cases and all of them have failed.
        assertEquals(2, awaitCases(profile.getWorkflow(), 2).length);
        // Each workflow's job is refused, the operations one and the build one alike.
        assertRefused(name + " ops");
        assertRefused(name);
    }

    @Test
    public void pullDependencyMakesItsDependencyRequest() throws Exception {
        BuildProfile dependency = lifeCycleProfile(" library", true);
        BuildProfile dependent = lifeCycleProfile("", true);
        // The dependent project is the first argument and the project it depends on the second.
        Dependency link = Dependency.createDependency(new AnthillProject(dependent),
            new AnthillProject(dependency));
        link.setBuildCondition(Dependency.PULL_BUILD);
        link.store();
        commit();
        BuildService.getInstance().runBuild(originatingRequest(dependent));

        BuildRequest request = awaitRequest(dependency, RequestSourceEnum.DEPENDENCY,
            BuildRequestStatusEnum.BUILD_LIFE_CREATED);
        assertEquals(dependent.getId(), ((BuildRequest) request.getRequester()).getBuildProfile().getId());
        assertRefused(name + " library");
    }

    @Test
    public void cleanupSettingsAreStoredAndARunStartsToTheLicenceRefusal() throws Exception {
        Cleanup cleanup = CleanupFactory.getInstance().restore();
        cleanup.setDaysToKeepOperationWorkflows(7);
        cleanup.store();
        commit();
        assertEquals(7, CleanupFactory.getInstance().restore().getDaysToKeepOperationWorkflows());

        assertTrue(CleanupService.getInstance().runCleanup(user()));
        // The callable returns null, not FALSE, when there is no match, because await stops at any
        // non-null value.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Pattern.compile("\\[Cleanup\\].*" + Pattern.quote(REFUSED)).matcher(server.log()).find()
                    ? Boolean.TRUE : null;
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    /**
     * An operations project with an environment and its workflow "deploy".
     */
    private Workflow operationsWorkflow() throws Exception {
        // setLifeCycleBased(false) makes workflow() name this project's workflow "deploy".
        Project project = new Project(name + " ops");
        project.setLifeCycleBased(false);
        Workflow workflow = workflow(project);
        commit();
        return workflow;
    }

    /**
     * A life-cycle project (model with a status) with its workflow "build" and that workflow's
     * build profile, with a file source config when withSource.
     */
    private BuildProfile lifeCycleProfile(String suffix, boolean withSource) throws Exception {
        // The status group, its "success" status and the model are stored before the project that
        // uses them. The project itself is stored inside workflow(), and the profile after it.
        StatusGroup statuses = new StatusGroup();
        statuses.setName(name + suffix + " statuses");
        statuses.store();
        Status success = new Status();
        success.setName("success");
        success.setStatusGroup(statuses);
        success.store();
        LifeCycleModel model = new LifeCycleModel();
        model.setName(name + suffix + " model");
        model.setStatusGroup(statuses);
        model.store();
        Project project = new Project(name + suffix);
        project.setLifeCycleModel(model);
        project.setQuietPeriodConfigToDefault();
        BuildProfile profile = new BuildProfile(project, "build");
        profile.setWorkflow(workflow(project));
        if (withSource) {
            FileRepository repository = new FileRepository();
            repository.setName(name + suffix + " files");
            // The file repository is rooted at the server's home directory.
            repository.setRootPath(server.home.getPath());
            repository.store();
            FileSourceConfig source = new FileSourceConfig(project, "files");
            source.setRepository(repository);
            source.store();
            profile.setSourceConfig(source);
        }
        profile.store();
        commit();
        return profile;
    }

    /**
     * Stores the project in an environment group with one environment, and its workflow, whose
     * definition has one job with one shell step.
     */
    private Workflow workflow(Project project) throws Exception {
        // The environment group is stored before the project that refers to it, and the project
        // before the workflow.
        ServerGroup environment = new ServerGroup();
        environment.setName(project.getName() + " environment");
        environment.setShortName("E");
        environment.store();
        EnvironmentGroup environments = new EnvironmentGroup();
        environments.setName(project.getName() + " environments");
        environments.addServerGroup(environment);
        environments.store();
        project.setEnvironmentGroup(environments);
        project.store();

        Workflow workflow = new Workflow(project);
        // A project with a life-cycle model gets "build"; an operations project gets "deploy".
        workflow.setName(project.isLifeCycleBased() ? "build" : "deploy");
        workflow.addServerGroup(environment);
        WorkflowDefinition definition = new WorkflowDefinition(workflow);
        definition.setName(workflow.getName());
        workflow.setWorkflowDefinition(definition);
        GenericJobConfig job = new GenericJobConfig(project);
        job.setName("job");
        ShellScriptBuilder builder = new ShellScriptBuilder();
        builder.setCommandLine("echo hello");
        ShellScriptBuildStepConfig step = new ShellScriptBuildStepConfig(builder);
        step.setName("shell");
        job.addStep(step);
        WorkflowDefinitionJobConfig definitionJob = new WorkflowDefinitionJobConfig();
        definitionJob.setJobConfig(job);
        definitionJob.setWorkflowDefinition(definition);
        // The job is the definition's only root, so it is the first and only job to run and the
        // one the licence check refuses.
        definition.addRootWorkflowDefinitionJobConfig(definitionJob);
        // The job, definition and workflow are stored before definitionJob, which refers to both
        // the job and the definition.
        job.store();
        definition.store();
        workflow.store();
        definitionJob.store();
        return workflow;
    }

    /**
     * A manual originating request made and requested by the current user, marked forced.
     */
    private static BuildRequest originatingRequest(BuildProfile profile) {
        BuildRequest request = BuildRequest.createOriginatingRequest(profile, user(),
            RequestSourceEnum.MANUAL, user());
        request.setForcedFlag(true);
        return request;
    }

    private BuildRequest awaitRequest(final BuildProfile profile, final RequestSourceEnum source,
            final BuildRequestStatusEnum status) throws Exception {
        // Returns the first stored build-life request of the profile matching both the source and
        // the status. Null keeps await polling.
        return await(new Callable<BuildRequest>() {
            public BuildRequest call() throws Exception {
                for (BuildRequest request : BuildRequestFactory.getInstance()
                        .restoreBuildLifeRequestsForBuildProfile(profile.getId())) {
                    if (source.equals(request.getRequestSource()) && status.equals(request.getStatus())) {
                        return request;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Waits until the workflow has exactly one case and that case has failed.
     */
    private WorkflowCase awaitFailedCase(final Workflow workflow) throws Exception {
        return await(new Callable<WorkflowCase>() {
            public WorkflowCase call() throws Exception {
                return failedCase(workflow);
            }
        });
    }

    private WorkflowCase[] awaitCases(final Workflow workflow, final int count) throws Exception {
        // Yields null while any case has not failed or the count differs, so both conditions must
        // hold in one reading.
        return await(new Callable<WorkflowCase[]>() {
            public WorkflowCase[] call() throws Exception {
                WorkflowCase[] cases = WorkflowCaseFactory.getInstance().restoreAllForWorkflow(workflow);
                for (WorkflowCase wcase : cases) {
                    if (!WorkflowStatusEnum.FAILED.equals(wcase.getStatus())) {
                        return null;
                    }
                }
                return cases.length == count ? cases : null;
            }
        });
    }

    private static WorkflowCase failedCase(Workflow workflow) throws Exception {
        WorkflowCase[] cases = WorkflowCaseFactory.getInstance().restoreAllForWorkflow(workflow);
        return cases.length == 1 && WorkflowStatusEnum.FAILED.equals(cases[0].getStatus()) ? cases[0] : null;
    }

    /**
     * The server log shows a job of the project's workflow refused for want of a licence.
     */
    private void assertRefused(String project) throws Exception {
        String log = server.log();
        // Both parts must appear on one log line, since "." does not match a line break. The "
        // (id=" suffix keeps "p1" from matching "p1 library (id=".
        assertTrue(log, Pattern.compile(Pattern.quote(project + " (id=") + ".*Workflow failed processing job 'job'"
            + " due to an error: " + Pattern.quote(REFUSED)).matcher(log).find());
    }

    /**
     * Reads through a new unit of work each second until the reading is not null; fails after 100
     * seconds (an interval schedule first fires up to a minute after it is stored).
     */
    private <T> T await(Callable<T> reading) throws Exception {
        // Commits before each reading so the fresh unit of work sees what the server has stored
        // since. A reading always happens before the deadline check, and fail throws to end the
        // loop.
        long end = System.currentTimeMillis() + 100000;
        while (true) {
            commit();
            T result = reading.call();
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                fail("not reached:\n" + server.log());
            }
            Thread.sleep(1000);
        }
    }

    private void commit() throws Exception {
        // Commits and closes the current unit of work, then opens the next one so later steps
        // always have one current.
        UnitOfWork.getCurrent().commitAndClose();
        client.createUnitOfWork();
    }

    private static com.torrotix.anthill3.domain.security.User user() {
        // The user of the current unit of work, which is the admin connected in connect.
        return UnitOfWork.getCurrent().getUser();
    }
}
