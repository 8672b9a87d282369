package com.torrotix.codestation2.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.folder.FolderFactory;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.codestation2.common.DependencyPlan;
import com.torrotix.codestation2.common.xml.BuildLifeCriteria;
import com.torrotix.codestation2.common.xml.CodestationProjectInfo;
import com.torrotix.codestation2.common.xml.Dependencies;
import com.torrotix.codestation2.common.xml.Dependency;
import com.torrotix.codestation2.common.xml.DependencyDelivery;
import com.torrotix.codestation2.common.xml.Project;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.devilfish.services.method.MethodCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A code-station project with a build life, through the remote client as the admin: files
 * published into its artifact set by the server's repository helper, listed and copied back, a
 * dependency plan on it, and a request for an artifact set it does not have.
 */
public class CodestationRepositoryTest {

    @Test
    public void publishedFilesAreListedCopiedAndResolvedAsDependency() throws Throwable {
        TestServer server = TestServer.shared();
        AnthillClient client = server.connectAdmin();
        UnitOfWork uow = client.createUnitOfWork();
        try {
            StatusGroup statuses = new StatusGroup();
            ArtifactSetGroup sets = new ArtifactSetGroup();
            ArtifactSet bin = new ArtifactSet();
            bin.setName("bin");
            sets.addArtifactSet(bin);
            LifeCycleModel model = new LifeCycleModel();
            model.setStatusGroup(statuses);
            model.setArtifactSetGroup(sets);
            model.setName("cs-model");
            statuses.store();
            sets.store();
            bin.store();
            model.store();
            CodestationProject lib = new CodestationProject(FolderFactory.getInstance().restoreRoot());
            lib.setName("cs-lib");
            lib.setLifeCycleModel(model);
            lib.store();
            CodestationBuildLife life = new CodestationBuildLife(lib, UserFactory.getInstance().restoreForName("admin"));
            life.setStamp("1.0");
            life.store();
            uow.commit();

            File artifact = new File(server.dir, "publish/lib.txt");
            artifact.getParentFile().mkdirs();
            Files.write(artifact.toPath(), "library".getBytes(StandardCharsets.UTF_8));
            onServer(client, "addBuildLifeArtifactSetFile", life, bin, "docs", artifact);
            assertArrayEquals(new String[] {"docs/lib.txt"},
                CodestationRepositoryFileHelper.getInstance().listBuildLifeArtifactSetFiles(life, bin));
            File copy = new File(server.dir, "copy");
            onServer(client, "copyBuildLifeArtifactSetFilesToDirectory", life, bin, copy);
            assertEquals("library", new String(Files.readAllBytes(new File(copy, "docs/lib.txt").toPath()),
                StandardCharsets.UTF_8));

            Dependency dependency = new Dependency();
            dependency.setCsProject(new CodestationProjectInfo());
            dependency.getCsProject().setName("cs-lib");
            dependency.setCriteria(new BuildLifeCriteria());
            dependency.getCriteria().setStamp("1.0");
            DependencyDelivery delivery = new DependencyDelivery();
            delivery.setArtifactSet("bin");
            delivery.getDirectory().add("lib");
            dependency.getDelivery().add(delivery);
            Project app = new Project();
            app.setName("cs-app");
            app.setDependencies(new Dependencies());
            app.getDependencies().getDependency().add(dependency);
            DependencyPlan plan = CodestationServer.getInstance().getDependencyPlan(app);
            assertFalse(plan.isFail());
            assertEquals(life.getId(), plan.getDependenciesToTransfer()[0].getBuildLife().getId());

            BuildLifeArtifactSetInfoRequest request = new BuildLifeArtifactSetInfoRequest();
            request.setLifeId(life.getId());
            request.setCodestationName("cs-lib");
            request.setSetName("src");
            try {
                CodestationServer.getInstance().getBuildLifeArtifactSetInfo(request);
                fail("a build life's missing artifact set was found");
            }
            catch (RuntimeException e) {
                assertEquals(204, ((CodestationServerException) e.getCause()).getCode());
            }
        }
        finally {
            uow.close();
            client.disconnect();
        }
    }

    /**
     * Runs a method of the server's repository helper on a build life, its artifact set and the
     * further arguments.
     */
    private static void onServer(AnthillClient client, String method, Object... args) throws Throwable {
        Class<?>[] types = new Class<?>[args.length];
        types[0] = CodestationCompatableBuildLife.class;
        types[1] = CodestationCompatableArtifactSet.class;
        for (int i = 2; i < args.length; i++) {
            types[i] = args[i].getClass();
        }
        client.executeMethodCall(new MethodCall(method, types, args,
            new CodestationRepositoryFileHelperTargetObjectSelector())).replay();
    }
}
