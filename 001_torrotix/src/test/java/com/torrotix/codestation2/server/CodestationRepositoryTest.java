/*
 * Integration tests against the shared TestServer through an admin client and a unit of work that
 * each test closes. Projects and build lives are stored and committed on the client side. Files
 * then reach the server's repository helper through remote method calls, built by publish and
 * onServer, that name the helper through a target-object selector. One test lists, copies and
 * resolves as a dependency a single published file, and requests an artifact set the project
 * lacks. Another fetches two artifact sets three ways: by helper copy, by the client facade, and
 * as a zip stream. It also reads a file absent from a set. A third checks which workflow the Maven
 * repository lookup picks, using projects built by newMavenProject and newMavenWorkflow.
 */
package com.torrotix.codestation2.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.folder.FolderFactory;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.prop.ProjectProperty;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.anthill3.main.client.AnthillClient;
import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.file.FileInfoService;
import com.torrotix.codestation2.client.CodestationFacade;
import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.codestation2.client.util.PrintStreamLogger;
import com.torrotix.codestation2.common.DependencyPlan;
import com.torrotix.codestation2.common.ProjectInfo;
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
import com.torrotix.codestation2.maven.repository.CodestationMavenRepositoryServer;
import com.torrotix.codestation2.server.archivers.ArchiveType;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.method.MethodCall;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.junit.Test;

/**
 * A code-station project with a build life, through the remote client as the admin: files
 * published into its artifact set by the server's repository helper, listed and copied back, a
 * dependency plan on it, and a request for an artifact set it does not have; and the files of
 * two artifact sets fetched by this client process.
 */
public class CodestationRepositoryTest {

    @Test
    public void publishedFilesAreListedCopiedAndResolvedAsDependency() throws Throwable {
        // Every test here uses the one shared server, and each stores its projects under names of
        // its own.
        TestServer server = TestServer.shared();
        AnthillClient client = server.connectAdmin();
        UnitOfWork uow = client.createUnitOfWork();
        try {
            ArtifactSet bin = new ArtifactSet();
            bin.setName("bin");
            CodestationBuildLife life = new CodestationBuildLife(
                newProject("cs-lib", bin), UserFactory.getInstance().restoreForName("admin"));
            life.setStamp("1.0");
            life.store();
            // The life must be committed before onServer passes it to the server-side helper.
            uow.commit();

            File artifact = new File(server.dir, "publish/lib.txt");
            artifact.getParentFile().mkdirs();
            Files.write(artifact.toPath(), "library".getBytes(StandardCharsets.UTF_8));
            // The arguments after life and set are the String "docs" and the File. The listing
            // below expects the file as docs/lib.txt, so the string places it under that path in
            // the set.
            onServer(client, "addBuildLifeArtifactSetFile", life, bin, "docs", artifact);
            assertArrayEquals(new String[] {"docs/lib.txt"},
                CodestationRepositoryFileHelper.getInstance().listBuildLifeArtifactSetFiles(life, bin));
            File copy = new File(server.dir, "copy");
            // The copy keeps the path within the set, so the content is read back from
            // copy/docs/lib.txt.
            onServer(client, "copyBuildLifeArtifactSetFilesToDirectory", life, bin, copy);
            assertEquals("library", new String(Files.readAllBytes(new File(copy, "docs/lib.txt").toPath()),
                StandardCharsets.UTF_8));

            // The dependency asks for project cs-lib at stamp 1.0 and delivers its bin set into
            // lib, matching the life stored above.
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
            // Planning for the unstored project cs-app must not fail, and its first transfer must
            // be the life stored above.
            DependencyPlan plan = CodestationServer.getInstance().getDependencyPlan(app);
            assertFalse(plan.isFail());
            assertEquals(life.getId(), plan.getDependenciesToTransfer()[0].getBuildLife().getId());

            BuildLifeArtifactSetInfoRequest request = new BuildLifeArtifactSetInfoRequest();
            request.setLifeId(life.getId());
            request.setCodestationName("cs-lib");
            // cs-lib's life-cycle model was built with the bin set only, so src is a set this life
            // does not have.
            request.setSetName("src");
            try {
                CodestationServer.getInstance().getBuildLifeArtifactSetInfo(request);
                fail("a build life's missing artifact set was found");
            }
            catch (RuntimeException e) {
                // The server error arrives as the cause of a RuntimeException, and its code must
                // be 204. A cause of any other type makes the cast throw, which ends the test with
                // an error.
                assertEquals(204, ((CodestationServerException) e.getCause()).getCode());
            }
        }
        finally {
            uow.close();
            client.disconnect();
        }
    }

    @Test
    public void publishedFilesAreFetchedByTheClientProcess() throws Throwable {
        TestServer server = TestServer.shared();
        AnthillClient client = server.connectAdmin();
        UnitOfWork uow = client.createUnitOfWork();
        try {
            ArtifactSet bin = new ArtifactSet();
            bin.setName("bin");
            ArtifactSet docs = new ArtifactSet();
            docs.setName("docs");
            CodestationBuildLife life = new CodestationBuildLife(
                newProject("cs-fetched", bin, docs), UserFactory.getInstance().restoreForName("admin"));
            life.setStamp("2.0");
            life.store();
            uow.commit();

            // A fixed seed gives the same 100000 bytes on every run, and they are compared byte
            // for byte after each way of fetching.
            byte[] jar = new byte[100000];
            new Random(1).nextBytes(jar);
            File published = new File(server.dir, "fetched");
            // Each set is published from its own subdirectory, so paths inside a set are relative
            // to it: lib/a.jar in bin and readme.txt in docs.
            new File(published, "bin/lib").mkdirs();
            new File(published, "docs").mkdirs();
            Files.write(new File(published, "bin/lib/a.jar").toPath(), jar);
            Files.write(new File(published, "docs/readme.txt").toPath(), "read me".getBytes(StandardCharsets.UTF_8));
            publish(client, life, bin, new File(published, "bin"));
            publish(client, life, docs, new File(published, "docs"));

            CodestationRepositoryFileHelper helper = CodestationRepositoryFileHelper.getInstance();
            // The bin listing holds only lib/a.jar, with no docs files and no bin prefix.
            assertArrayEquals(new String[] {"lib/a.jar"}, helper.listBuildLifeArtifactSetFiles(life, bin));
            CodestationFacadeBuilder facadeBuilder = new CodestationFacadeBuilder();
            facadeBuilder.setLog(new PrintStreamLogger(System.out, Level.INFO));
            facadeBuilder.setWorkingDir(server.dir);
            // The facade runs in this test's own process with the server's directory as its
            // working directory, and it logs at INFO to standard output.
            CodestationFacade facade = facadeBuilder.build();
            File copy = new File(server.dir, "fetched-copy");
            File retrieved = new File(server.dir, "fetched-retrieved");
            // Both sets are copied into the same copy directory and retrieved into the same
            // retrieved directory, so each ends up holding the files of both sets.
            for (ArtifactSet set : new ArtifactSet[] {bin, docs}) {
                helper.copyBuildLifeArtifactSetFilesToDirectory(life, set, copy);
                // The facade is given the project and life by id together with the set's name, and
                // it writes into the single destination directory passed in the array.
                facade.retrieveArtifacts("cs-fetched", null, life.getProject().getId(), life.getId(), set.getName(),
                    new String[] {retrieved.getPath()}, null, null, null, false);
            }
            // Both directories must hold the same two files, whatever route filled them.
            for (File dir : new File[] {copy, retrieved}) {
                assertArrayEquals(jar, Files.readAllBytes(new File(dir, "lib/a.jar").toPath()));
                assertEquals("read me", new String(Files.readAllBytes(new File(dir, "readme.txt").toPath()),
                    StandardCharsets.UTF_8));
            }

            ZipInputStream zip = new ZipInputStream(
                helper.getBuildLifeArtifactSetArchiveInputStream(life, bin, ArchiveType.ZIP));
            try {
                ZipEntry entry;
                // Skips entries until lib/a.jar. If it is absent, the loop stops at the end of the
                // stream, toByteArray returns no bytes, and the comparison fails.
                while ((entry = zip.getNextEntry()) != null && !entry.getName().equals("lib/a.jar")) {
                }
                assertArrayEquals(jar, IOUtils.toByteArray(zip));
            }
            finally {
                zip.close();
            }

            // The directory that holds a.jar in the repository. The server stores b.jar only as a
            // name, with no such file published into the set.
            File libDir = new File(helper.getBuildLifeArtifactSetFile(life, bin, "lib/a.jar").getAbsolutePath())
                .getParentFile();
            try {
                // The read must throw an IOException whose message names b.jar.
                FileInfoService.getInstance().getFileInfoAsStream(new FileInfo(new File(libDir, "b.jar"), null, false));
                fail("a file that is not in the artifact set was read");
            }
            catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("b.jar"));
            }
        }
        finally {
            uow.close();
            client.disconnect();
        }
    }

    /**
     * A Maven lookup where an earlier project carries the artifact and version with two
     * workflows, and a later project has a workflow that carries them itself.
     */
    @Test
    public void mavenLookupTakesWorkflowWithTheIdsOverEarlierAmbiguousProject() throws Throwable {
        AnthillClient client = TestServer.shared().connectAdmin();
        UnitOfWork uow = client.createUnitOfWork();
        try {
            // mvn-a carries lib and 1.0 on the project and has two workflows with no ids of their
            // own. mvn-b carries neither id on the project, and its one workflow carries both.
            com.torrotix.anthill3.domain.project.Project ambiguous = newMavenProject("mvn-a", "lib", "1.0");
            newMavenWorkflow(ambiguous, "one", null);
            newMavenWorkflow(ambiguous, "two", null);
            com.torrotix.anthill3.domain.project.Project exact = newMavenProject("mvn-b", null, null);
            Workflow workflow = newMavenWorkflow(exact, "build", "1.0");
            uow.commit();

            // Both projects carry the groupId mvn-group, so the project-level match on mvn-a
            // competes with the workflow-level match on mvn-b.
            ProjectInfo info = CodestationMavenRepositoryServer.getInstance().getProjectInfo("mvn-group", "lib", "1.0");
            assertEquals(workflow.getId(), info.getWorkflowId());
        }
        finally {
            uow.close();
            client.disconnect();
        }
    }

    /**
     * Stores a project of the Maven group, with the artifact and version ids when given.
     */
    private static com.torrotix.anthill3.domain.project.Project newMavenProject(String name, String artifactId,
            String versionId) throws Exception {
        // The status group and artifact set group are stored before the model, and the model
        // before the project that points to it.
        LifeCycleModel model = new LifeCycleModel();
        model.setStatusGroup(new StatusGroup());
        model.setArtifactSetGroup(new ArtifactSetGroup());
        model.setName(name + "-model");
        model.getStatusGroup().store();
        model.getArtifactSetGroup().store();
        model.store();
        com.torrotix.anthill3.domain.project.Project project =
            new com.torrotix.anthill3.domain.project.Project(name);
        project.setLifeCycleModel(model);
        // Parallel arrays of property names and values, in which null values are skipped. groupId
        // is always set to mvn-group, while artifactId and versionId are set only when given, so
        // mvn-b gets groupId alone.
        String[] names = {"groupId", "artifactId", "versionId"};
        String[] values = {"mvn-group", artifactId, versionId};
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                ProjectProperty property = new ProjectProperty(names[i]);
                property.setValue(values[i]);
                project.addProperty(property);
            }
        }
        project.store();
        return project;
    }

    /**
     * Stores an originating workflow of the project, carrying the artifact id lib and the version
     * id when given.
     */
    private static Workflow newMavenWorkflow(com.torrotix.anthill3.domain.project.Project project, String name,
            String versionId) throws Exception {
        Workflow workflow = project.createWorkflow(name);
        // The build profile takes the workflow's name and is tied to it.
        BuildProfile profile = new BuildProfile(project, name);
        profile.setWorkflow(workflow);
        // A null versionId adds no properties at all, so such a workflow carries neither id.
        if (versionId != null) {
            WorkflowProperty artifact = new WorkflowProperty("artifactId");
            artifact.setValue("lib");
            workflow.addProperty(artifact);
            WorkflowProperty version = new WorkflowProperty("versionId");
            version.setValue(versionId);
            workflow.addProperty(version);
        }
        // The workflow is stored before the profile that refers to it.
        workflow.store();
        profile.store();
        return workflow;
    }

    /**
     * Stores a code-station project of a new life-cycle model with the artifact sets (not yet
     * stored), through the current unit of work.
     */
    static CodestationProject newProject(String name, ArtifactSet... artifactSets) throws Exception {
        StatusGroup statuses = new StatusGroup();
        ArtifactSetGroup sets = new ArtifactSetGroup();
        // The sets join the group before anything is stored. Then the statuses, the group, each
        // set, the model and the project are stored in that order, each part before whatever
        // refers to it.
        for (ArtifactSet set : artifactSets) {
            sets.addArtifactSet(set);
        }
        LifeCycleModel model = new LifeCycleModel();
        model.setStatusGroup(statuses);
        model.setArtifactSetGroup(sets);
        model.setName(name + "-model");
        statuses.store();
        sets.store();
        for (ArtifactSet set : artifactSets) {
            set.store();
        }
        model.store();
        // The project is placed in the root folder, and its life-cycle model is named after it
        // with a -model suffix.
        CodestationProject project = new CodestationProject(FolderFactory.getInstance().restoreRoot());
        project.setName(name);
        project.setLifeCycleModel(model);
        project.store();
        return project;
    }

    /**
     * Publishes the files below the server's directory into the artifact set of the build life,
     * through the server's repository helper.
     */
    static void publish(AnthillClient client, CodestationBuildLife life, ArtifactSet set, File dir) throws Throwable {
        // The remote call passes a new acquirer, the life, the set, the directory and a null
        // second File. Its declared types are the code-station interfaces, which the helper method
        // is looked up by, and the selector picks the server's repository helper as the target.
        client.executeMethodCall(new MethodCall("addBuildLifeArtifactSetFilesFromDirectory",
            new Class<?>[] {CodestationClientAcquirer.class, CodestationCompatableBuildLife.class,
                CodestationCompatableArtifactSet.class, File.class, File.class},
            new Object[] {CodestationClientAcquirer.createNew(), life, set, dir, null},
            new CodestationRepositoryFileHelperTargetObjectSelector())).replay();
    }

    /**
     * Runs a method of the server's repository helper on a build life, its artifact set and the
     * further arguments.
     */
    private static void onServer(AnthillClient client, String method, Object... args) throws Throwable {
        // The first two types are fixed to the code-station interfaces rather than taken from
        // getClass(), which would give the concrete build life and ArtifactSet classes. The rest
        // come from each argument's runtime class, for example String then File for the docs call.
        // So at least two arguments are needed, and a null argument after them throws when its
        // type is read.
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
