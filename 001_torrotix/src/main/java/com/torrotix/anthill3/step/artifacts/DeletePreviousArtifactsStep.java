/*
 * Removes, on the agent, the artifact files that the previous build life of the same workflow job
 * on the same agent resolved into the working directory. perform looks up that earlier job trace
 * and walks the step configs of the current job. For each dependency-resolving or
 * own-artifact-resolving step, it lists the artifact set files recorded for the matching build
 * life and deletes those paths relative to the working directory, through a file service client
 * bound to the agent endpoint. Results from every deletion call are merged into one tally, and
 * that tally decides at the end whether the step fails. The file service client factory and the
 * service registry are cached lazily in fields and can be replaced through setters.
 */
package com.torrotix.anthill3.step.artifacts;

import com.torrotix.anthill3.domain.artifacts.ResolveDependencyArtifactsStepConfig;
import com.torrotix.anthill3.domain.artifacts.ResolveMyArtifactsStepConfig;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.publisher.PublisherStep;
import com.torrotix.codestation2.common.DependencyConfig;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.codestation2.server.CodestationServer;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DeletePreviousArtifactsStep
extends PublisherStep {
    /** Logger */
    private static final Logger log =
            Logger.getLogger(DeletePreviousArtifactsStep.class.getName());

    private static final long serialVersionUID = 441712458261972939L;

    /**
     * Cached collaborators, filled on first use by their getters unless a setter assigned them
     * earlier.
     */
    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;

    public DeletePreviousArtifactsStep() {
        super();
    }


    ////
    //// Step
    ////

    @Override
    public void perform()
    throws CommandException {
        // The client is created once per run and reused for every deleteFiles call below, so all
        // deletions happen through this step's agent endpoint.
        FileServiceClient fileServiceClient =
                newFileServiceClient(getAgent().getEndpoint());

        // The cast assumes the step runs inside a build-life job; any other job trace type fails
        // here with a ClassCastException before anything is deleted.
        BuildLifeJobTrace bljt =
                (BuildLifeJobTrace) getJob().getJobTrace();

        BuildLife life = bljt.getBuildLife();
        life.getProfile();

        getJob();

        BuildLifeJobTrace prevJobTrace = null;
        try {
            // The lookup is keyed by the workflow job config and the agent, so only a run of this
            // job on this agent counts. A PersistenceException is treated like no match and leaves
            // prevJobTrace null, which ends the step without error.
            prevJobTrace = BuildLifeJobTraceFactory.getInstance()
                    .restoreLatestForWorkflowJobAndAgent(
                            bljt.getWorkflowDefinitionJobConfig(),
                            getAgent());
        }
        catch (PersistenceException e) {
            // No previous build life job trace found
        }

        FileDeletionResults results;
        if (prevJobTrace != null) {
            // One accumulator serves all steps and sets, so the finally block reports totals
            // across every deleteFiles call, including calls made before an exception stopped the
            // loop.
            results = new FileDeletionResults();

            // exceptions are only logged; failed deletions are reported in the finally block
            try {
                BuildLife prevBuildLife = prevJobTrace.getBuildLife();

                // Step configs come from the current job's definition while file lists come from
                // the previous build life, so the current job's step layout decides which kinds of
                // deletion run.
                StepConfig[] stepArray = bljt.getWorkflowDefinitionJobConfig().getJobConfig().getStepConfigArray();

                for (StepConfig element : stepArray) {
                    if (element instanceof ResolveDependencyArtifactsStepConfig) {
                        // Dependency configs are read from the previous build life's project info,
                        // not the current one's, so the dependency list and directories are the
                        // ones recorded for that earlier build.
                        DependencyConfig[] depConfigs =
                                CodestationServer.getInstance().
                                getProjectInfo(prevBuildLife).getDependencyConfigs();

                        Path remoteWorkDirPath = WorkDirPath.getPath();
                        if (remoteWorkDirPath == null) {
                            throw new CommandException("A working directory has not been specified");
                        }

                        for (DependencyConfig depConfig : depConfigs) {
                            CodestationCompatableBuildLife depBuildLife;
                            // A Codestation project id marks a dependency on a Codestation
                            // project; otherwise the life id is restored as an Anthill build life.
                            if (depConfig.getCodestationProjectId() != null) {
                                depBuildLife = CodestationBuildLifeFactory.
                                        getInstance().restore(depConfig.getLifeId());
                            } else {
                                depBuildLife = BuildLifeFactory.getInstance().
                                        restore(depConfig.getLifeId());
                            }
                            String[] setNameArray = depConfig.getArtifactSetNames();

                            for (String setName : setNameArray) {
                                String[] configTargetDirs =  depConfig.getDirsForArtifactSet(setName);
                                File[] targetDirs = new File[configTargetDirs.length];
                                // Each configured directory is taken relative to the working
                                // directory. For example, work dir /w with dirs lib and ext gives
                                // /w/lib and /w/ext.
                                for (int x = 0; x < configTargetDirs.length; x++) {
                                    targetDirs[x] =
                                            new File(remoteWorkDirPath.getPathStr(), configTargetDirs[x]);
                                }

                                CodestationCompatableArtifactSet set =
                                        depBuildLife.getCodestationProject().getArtifactSet(setName);
                                // A set name that the dependency's project no longer knows is
                                // skipped without failing the step.
                                if (set != null) {
                                    ArrayList<File> fileList = new ArrayList<File>();
                                    String[] fileNames = CodestationRepositoryFileHelper.
                                            getInstance().listBuildLifeArtifactSetFiles(depBuildLife, set);
                                    // Every file name is paired with every target directory, so
                                    // one file a.jar and the two dirs above give /w/lib/a.jar and
                                    // /w/ext/a.jar. The list size is names times dirs.
                                    for (String fileName : fileNames) {
                                        for (File targetDir : targetDirs) {
                                            fileList.add(new File(targetDir, fileName));
                                        }
                                    }

                                    File[] files = fileList.toArray(new File[fileList.size()]);

                                    results.merge(fileServiceClient.deleteFiles(files));
                                }
                            }
                        }
                    } else if (element instanceof ResolveMyArtifactsStepConfig) {
                        ResolveMyArtifactsStepConfig step =
                                (ResolveMyArtifactsStepConfig) element;

                        Path remoteWorkDirPath = WorkDirPath.getPath();
                        if (remoteWorkDirPath == null) {
                            throw new CommandException("A working directory has not been specified");
                        }

                        // The module's target directory may contain properties, so it is resolved
                        // before being joined to the working directory.
                        String relativeDirStr =
                                ParameterResolver.resolve(step.getArtifactModule().getTargetDirectory());

                        File targetDir = new File(remoteWorkDirPath.getPathStr(), relativeDirStr);

                        CodestationCompatableArtifactSet set = step.getArtifactModule().getArtifactSet();
                        // Own artifacts are listed against the previous build life itself rather
                        // than against a dependency's build life.
                        if (set != null) {
                            String[] fileNames = CodestationRepositoryFileHelper.
                                    getInstance().listBuildLifeArtifactSetFiles(prevBuildLife, set);
                            File[] files = new File[fileNames.length];
                            for (int f = 0; f < fileNames.length; f++) {
                                files[f] = new File(targetDir, fileNames[f]);
                            }

                            results.merge(fileServiceClient.deleteFiles(files));
                        }
                    }
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            finally {
                // Runs even after a caught exception, so the count covers only the deletions
                // completed up to that point.
                log.info("Deleted " + results.filesDeleted + " previous artifacts");

                if (results.hasFailedDeletions()) {
                    log.error("Failed to delete " + results.getFailedDeletionCount() + " previous artifacts:");
                    File[] files = results.getFailedDeletionFiles();
                    for (File file : files) {
                        log.error("    " + file.getPath());
                    }

                    // Throwing from finally makes any failed deletion fail the step, even though
                    // exceptions from the loop itself were only logged.
                    throw new CommandException("Failed to delete all previous artifact files");
                }
            }
        }
        else {
            log.info("No previous build life found for this job and agent.");
            log.info("No artifacts to delete.");
            return;
        }
    }

    @Override
    protected synchronized void abort0() {
    }

    /**
     * Each call asks the factory for a new client for the given endpoint.
     */
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        FileServiceClientFactory factory = getFileServiceClientFactory();
        return factory.newFileServiceClient(endpoint);
    }

    /**
     * Takes the global registry on first use; the method is synchronized so concurrent callers
     * share a single assignment.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        if (serviceRegistry == null) {
            serviceRegistry = ServiceRegistry.getInstance();
        }
        return serviceRegistry;
    }

    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * Looked up by name from the registry on first use and then cached. A value set through the
     * setter beforehand is kept, since the lookup runs only while the field is null.
     */
    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        if (fileServiceClientFactory == null) {
            fileServiceClientFactory =
                    (FileServiceClientFactory) getServiceRegistry().getService("FileServiceClientFactory");
        }
        return fileServiceClientFactory;
    }

    protected synchronized void setFileServiceClientFactory(FileServiceClientFactory fileServiceClientFactory) {
        this.fileServiceClientFactory = fileServiceClientFactory;
    }
}
