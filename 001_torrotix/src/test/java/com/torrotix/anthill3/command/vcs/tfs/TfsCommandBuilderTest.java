/*
 * Builds, on the shared test server, a project with its model, environments, workflow, build
 * profile and a build request. The request carries a label property, and its build life is
 * archived. It then checks that the TFS populate-workspace command built for that life takes its
 * label from the request. The label comes back in the form the label step applies. The build life
 * reaches the builder only through the LookupContext bound around the call.
 */
package com.torrotix.anthill3.command.vcs.tfs;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.repository.tfs.TfsRepository;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.step.vcs.LabelStep;
import com.torrotix.command.path.SimplePath;
import com.torrotix.vcsdriver3.tfs.TfsCommand;
import com.torrotix.vcsdriver3.tfs.TfsPopulateWorkspaceCommand;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;

/**
 * As admin through the remote client, on the shared server.
 */
public class TfsCommandBuilderTest {

    /**
     * An archived build life is populated from the label its build recorded, in the form the TFS
     * label step applied it in.
     */
    @Test
    public void anArchivedBuildLifeIsPopulatedFromItsLabelAsApplied() throws Exception {
        // Everything below is stored through this admin connection, which the finally block
        // disconnects.
        AnthillClient client = TestServer.shared().connectAdmin();
        UnitOfWork uow = client.createUnitOfWork();
        try {
            // The model refers to both groups, so they are stored in the same unit of work before
            // it.
            StatusGroup statuses = new StatusGroup();
            StampStyleGroup stamps = new StampStyleGroup();
            statuses.store();
            stamps.store();
            LifeCycleModel model = new LifeCycleModel();
            model.setStatusGroup(statuses);
            model.setStampStyleGroup(stamps);
            model.setName("tfs label model");
            model.store();
            ServerGroup env = new ServerGroup();
            env.setName("tfs label env");
            env.store();
            EnvironmentGroup envs = new EnvironmentGroup();
            envs.setName("tfs label envs");
            envs.addServerGroup(env);
            envs.store();
            Project project = new Project("tfs label");
            project.setLifeCycleModel(model);
            project.setEnvironmentGroup(envs);
            project.store();
            // This commit ends the first batch, before a workflow is created from the project.
            uow.commit();
            Workflow workflow = project.createWorkflow("build");
            workflow.addServerGroup(env);
            BuildProfile profile = new BuildProfile(project, "build");
            profile.setWorkflow(workflow);
            workflow.store();
            profile.store();
            uow.commit();
            BuildRequest request = new BuildRequest(profile, uow.getUser(), RequestSourceEnum.MANUAL, uow.getUser());
            // The label holds a space, which the assertion below expects as an underscore.
            request.setPropertyValue(LabelStep.LABEL_PROPERTY, "release 1.0", false);
            BuildLife life = new BuildLife(request);
            request.store();
            life.store();
            // The workflow case ties request, workflow and life together before they are
            // committed.
            new WorkflowCase(request, workflow, life, null).store();
            uow.commit();
            // Archiving happens after the life is committed, and its own commit follows.
            life.archive();
            uow.commit();

            // A new repository and a module path are all the config needs for the builder to build
            // a command here.
            TfsSourceConfig config = new TfsSourceConfig();
            config.setRepository(new TfsRepository());
            TfsModule module = new TfsModule();
            module.setServerPath("$/Main");
            // Binding the archived life is how the builder finds the build and its request. The
            // finally block unbinds it so other tests see no context.
            LookupContext.bind(new LookupContext(life));
            TfsPopulateWorkspaceCommand command = TfsCommandBuilder.getInstance()
                .buildPopulateWorkspaceCommand(config, module, new Date(), new SimplePath("ws", true));
            // The label is a private field declared on TfsCommand, so it is read through
            // reflection.
            Field label = TfsCommand.class.getDeclaredField("label");
            label.setAccessible(true);
            // "release 1.0" must arrive as "release_1.0", with the space replaced.
            assertEquals("release_1.0", label.get(command));
        }
        finally {
            // The context is unbound first, then the unit of work is closed, then the client
            // disconnects.
            LookupContext.unbind();
            uow.close();
            client.disconnect();
        }
    }
}
