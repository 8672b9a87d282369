/*
 * Reads the changelog XML files that the server stored for job traces and returns them as parsed
 * ChangeLog objects. It can do this for one trace, for every trace of a workflow case, for a build
 * life, for a range of build lives, or for a build life together with its dependency build lives.
 * Every path ends in getChangelogArray0, which resolves the trace's changelog directory, lists its
 * .xml files and parses each one. The range variants fetch the build lives in between through
 * BuildLifeFactory, and the dependency variants walk dependency build lives by profile or by
 * visited workflow case, removing duplicates with hash sets. The no-argument forms take the job
 * trace from StepExecutor.getCurrent(), so they belong inside a running step.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStamp;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeLogXmlParser;
import com.torrotix.vcsdriver3.XmlParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class intended to be used by the scripting package.
 * 
 */
public final class ChangeLogHelper {
    
    /**
     * 
     * private constructor for utitlity classes.
     */
    private ChangeLogHelper() {
    }

    /**
     * Reads only the change logs of the job trace running the current step, not those of the
     * workflow's other traces.
     */
    public static ChangeLog[] getChangeLogArray() throws XmlParsingException {
        return instance.getChangelogArray0(StepExecutor.getCurrent().getJobTrace());
    }
    
    /**
     * The single reader behind every public method: one ChangeLog per .xml file in the trace's
     * changelog directory, returned in the order listFiles gives them, which the file system
     * decides.
     */
    private ChangeLog[] getChangelogArray0(JobTrace jobTrace) throws XmlParsingException {
        ChangeLog[] result = null;
        List<ChangeLog> resultList = new ArrayList<ChangeLog>();

        // Get a list of existing change logs associated with the job trace
        String changeLogRootNameRaw = 
            ChangeLogPathHelper.getInstance().getServerChangeLogDirPath(jobTrace);
        // The directory path may hold variable references, so it is resolved through VarService
        // before it becomes a File.
        String changeLogRootName = VarService.getInstance().resolve(changeLogRootNameRaw);
        File changeLogDir = new File(changeLogRootName);
        
        // The name test is case-sensitive, so a file named "LOG.XML" is skipped.
        File[] changeLogXmlFiles = changeLogDir.listFiles(new FilenameFilter() {
            
            public boolean accept(File dir, String name) {
                boolean acceptable = false;
                if (name.endsWith(".xml")) {
                    acceptable = true;
                }
                return acceptable;
            }
        });
        final ChangeLogXmlParser parser = new ChangeLogXmlParser();

        InputStream in = null;
        
        // listFiles returns null when the directory does not exist or cannot be read, and in that
        // case the result is an empty array rather than an error.
        if (changeLogXmlFiles != null) {
            for (File changeLogXmlFile : changeLogXmlFiles) {
                try {
                    in = new FileInputStream(changeLogXmlFile);
                    final ChangeLog changeLog = parser.parse(in);
                    resultList.add(changeLog);
                }
                catch (FileNotFoundException e) {
                    // Turns a missing file into the method's one checked exception, so callers
                    // only handle XmlParsingException.
                    throw new XmlParsingException(e);
                }
                finally {
                    if (in != null) {
                        try {
                            // Closing happens after each file, whether parsing succeeded or threw;
                            // a failure while closing is dropped, because the log has already been
                            // parsed.
                            in.close();
                        }
                        catch (IOException e) {
                            // oops.  Just ignore.
                        }
                    }
                }
            }
        }
        
        // pull it all together
        result = new ChangeLog[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    public static ChangeLog[] getChangeLogArray(WorkflowCase wcase) throws XmlParsingException {
        List<ChangeLog> resultList = getChangeLogs(wcase);
        
        // pull it all together
        ChangeLog[] result = new ChangeLog[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * Concatenates the logs of each job trace in the order the case returns its traces; the result
     * is a List, so a log read from two traces appears twice.
     */
    public static List<ChangeLog> getChangeLogs(WorkflowCase wcase) throws XmlParsingException {
        List<ChangeLog> resultList = new ArrayList<ChangeLog>();

        JobTrace[] traceArray = wcase.getJobTraceArray();
        for (JobTrace element : traceArray) {
            ChangeLog[] logs = instance.getChangelogArray0(element);
            resultList.addAll(Arrays.asList(logs));
        }

        return resultList;
    }

    /**
     * Goes through the originating workflow, so only traces of the workflow that created the build
     * life are read.
     */
    public static List<ChangeLog> getChangeLogs(BuildLife buildLife) throws XmlParsingException {
        return getChangeLogs(buildLife.getOriginatingWorkflow());
    }

    public static ChangeLog[] getChangeLogArray(BuildLife buildLife) throws XmlParsingException {
        return getChangeLogArray(buildLife.getOriginatingWorkflow());
    }

    /**
     * With a null since, it takes every log of buildLife and reads each dependency in full,
     * because the map of previous dependencies is then empty. Otherwise each dependency profile is
     * compared against the dependency the since build life had. Example: buildLife uses profile P
     * at build life 12 and since used P at 9, so only the logs from 12 back to 9 are taken. A
     * profile that since did not use is read whole. A dependency that since had but buildLife
     * lacks is ignored.
     */
    public static ChangeLog[] getChangeLogArrayWithDependents(BuildLife buildLife, BuildLife since)
        throws XmlParsingException {
        final Set<ChangeLog> logSet = new HashSet<ChangeLog>();

        ChangeLog[] changes = null;
        if (since != null) {
            changes = getChangeLogArraySince(buildLife, since);
        }
        else {
            changes = getChangeLogArray(buildLife);
        }

        logSet.addAll(Arrays.asList(changes));

        Map<BuildProfile, BuildLife> prevProfile2dependency =
            getBuildLifeDependenciesByProfile(since);
        final Map<BuildProfile, BuildLife> profile2dependency =
            getBuildLifeDependenciesByProfile(buildLife);

        for (Map.Entry<BuildProfile, BuildLife> entry : profile2dependency.entrySet()) {
            BuildProfile profile = entry.getKey();
            BuildLife dependency = entry.getValue();
            BuildLife prevDependency = prevProfile2dependency.get(profile);

            if (prevDependency == null) {
                changes = getChangeLogArray(dependency);
            }
            else {
                changes = getChangeLogArraySince(dependency, prevDependency);
            }

            logSet.addAll(Arrays.asList(changes));
        }

        // The HashSet removes logs that are equal under ChangeLog.equals, which leaves the array
        // in no particular order.
        changes = logSet.toArray(new ChangeLog[logSet.size()]);

        return changes;
    }

    public static ChangeLog[] getChangeLogArrayWithDependents() throws XmlParsingException {
        JobTrace jobTrace = StepExecutor.getCurrent().getJobTrace();
        return getChangeLogArrayWithDependents(jobTrace);
    }
    
    /**
     * A null trace gives an empty array. The trace is cast to BuildLifeJobTrace, so any other
     * trace type throws ClassCastException. Only the direct dependencies are visited here. The
     * recursion happens in the private overload, which shares one set of visited workflow cases,
     * so a workflow case reached through two dependencies is read once.
     */
    public static ChangeLog[] getChangeLogArrayWithDependents(JobTrace jobTrace)
    throws XmlParsingException {
        final Set<ChangeLog> logSet = new HashSet<ChangeLog>();
        
        if (jobTrace != null) {
            Collections.addAll(logSet, instance.getChangelogArray0(jobTrace));
            BuildLife buildLife = getBuildLifeForJobTrace(jobTrace);
            CodestationCompatableBuildLife[] dependencyBuildLifeArray = buildLife.getDependencyBuildLifeArray();
            
            final Set<WorkflowCase> wcaseSet = new HashSet<WorkflowCase>();
            for (CodestationCompatableBuildLife element : dependencyBuildLifeArray) {
                // Skips dependency entries that are not BuildLife instances; only BuildLife has an
                // originating workflow whose traces can be read.
                if (element instanceof BuildLife) {
                    BuildLife dependentBuildLife = (BuildLife)element;
                    WorkflowCase dependentWorkflow = 
                        dependentBuildLife.getOriginatingWorkflow();
                    Collections.addAll(logSet, getChangeLogArrayWithDependents(dependentWorkflow, wcaseSet));
                }
            }
        }
        
        ChangeLog[] result = new ChangeLog[logSet.size()];
        logSet.toArray(result);
        
        return result;
    }
    
    /**
     * Starts the walk with an empty visited set; the result includes the logs of this case's own
     * traces and of every dependency reached from it.
     */
    public static ChangeLog[] getChangeLogArrayWithDependents(WorkflowCase wcase)
            throws XmlParsingException {
        return getChangeLogArrayWithDependents(wcase, new HashSet<WorkflowCase>());
    }
    
    public static ChangeLog[] getChangeLogArraySince(BuildLife buildLife, BuildLife since)
            throws XmlParsingException {
        List<ChangeLog> resultList = getChangeLogsSince(buildLife, since);
        
        ChangeLog[] result = new ChangeLog[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }

    /**
     * Returns an empty list when both arguments are the same build life. Otherwise it takes
     * buildLife's own logs plus those of each build life that restoreAllBetween returns, removes
     * duplicates with a set, and returns a list in hash order. PersistenceException is rethrown
     * unchecked.
     */
    public static List<ChangeLog> getChangeLogsSince(BuildLife buildLife, BuildLife since) throws XmlParsingException {
        List<ChangeLog> result = new ArrayList<ChangeLog>();

        if (!buildLife.equals(since)) {
            BuildLife[] buildLifeArray = null;
            try {
                buildLifeArray = BuildLifeFactory.getInstance().restoreAllBetween(buildLife, since);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }

            final Set<ChangeLog> logSet = new HashSet<ChangeLog>();
            logSet.addAll(getChangeLogs(buildLife));
            for (BuildLife element : buildLifeArray) {
                logSet.addAll(getChangeLogs(element));
            }

            result.addAll(logSet);

        }

        return result;
    }

    public static BuildLifeChangesView[] getBuildLifeChangesViewArrayWithDependents(BuildLife buildLife,
                                                                                    BuildLife since)
        throws XmlParsingException {
        final List<BuildLifeChangesView> changes = getBuildLifeChangesWithDependents(buildLife, since);
        return changes.toArray(new BuildLifeChangesView[changes.size()]);
    }

    /**
     * Builds one view for buildLife, then one per dependency profile, in the map's iteration
     * order. A null since makes the previous-dependency map empty, so every dependency is shown
     * with all its logs.
     */
    public static List<BuildLifeChangesView> getBuildLifeChangesWithDependents(BuildLife buildLife,
                                                                               BuildLife since)
        throws XmlParsingException {
        final List<BuildLifeChangesView> result = new ArrayList<BuildLifeChangesView>();

        addChanges(result, buildLife, since);

        Map<BuildProfile, BuildLife> profile2dependency =
            getBuildLifeDependenciesByProfile(buildLife);
        Map<BuildProfile, BuildLife> prevProfile2dependency =
            getBuildLifeDependenciesByProfile(since);

        for (Map.Entry<BuildProfile, BuildLife> entry : profile2dependency.entrySet()) {
            BuildProfile profile = entry.getKey();
            BuildLife dependency = entry.getValue();
            BuildLife prevDependency = prevProfile2dependency.get(profile);
            // prevDependency is null for a profile that since did not use, and addChanges then
            // takes every log of that dependency.
            addChanges(result, dependency, prevDependency);
        }

        return result;
    }

    /**
     * Adds a view only when at least one log with a non-empty change set list remains, so build
     * lives with no real changes produce no entry.
     */
    private static void addChanges(List<BuildLifeChangesView> changes, BuildLife buildLife,
                                   BuildLife since)
        throws XmlParsingException {
        List<ChangeLog> changeLogs = new ArrayList<ChangeLog>();

        if (since != null) {
            changeLogs.addAll(getChangeLogsSince(buildLife, since));
        }
        else {
            changeLogs.addAll(getChangeLogs(buildLife));
        }

        Iterator<ChangeLog> i = changeLogs.iterator();
        // Removing through the iterator lets the list shrink while it is walked without a
        // ConcurrentModificationException.
        while (i.hasNext()) {
            ChangeLog log = i.next();
            if (log.getChangeSetList().isEmpty()) {
                i.remove();
            }
        }

        if (!changeLogs.isEmpty()) {
            final long id = buildLife.getId();
            final BuildLifeStamp stamp = buildLife.getLatestStamp();
            final String projectName = buildLife.getOriginatingWorkflow().getProject().getName();
            final String workflowName = buildLife.getOriginatingWorkflow().getName();
            // Removes duplicate logs by passing them through a HashSet, which also drops their
            // previous order.
            changeLogs = new ArrayList<ChangeLog>(new HashSet<ChangeLog>(changeLogs));
            final BuildLifeChangesView view = new BuildLifeChangesView(id, stamp, projectName, workflowName, changeLogs);
            changes.add(view);
        }
    }

    /**
     * Flattens the whole dependency tree into one build life per profile, and returns an empty map
     * for null. A direct dependency is only added if its profile is not yet present, but the
     * putAll of the nested map overwrites existing entries. Example: A depends on B (profile P,
     * build 5) and on C, and C depends on P build 4. After C is processed, P maps to build 4.
     */
    private static Map<BuildProfile, BuildLife> getBuildLifeDependenciesByProfile(CodestationCompatableBuildLife
        buildLife) {
        final Map<BuildProfile, BuildLife> result = new HashMap<BuildProfile, BuildLife>();
        if (buildLife != null) {
            for (final CodestationCompatableBuildLife dependency : buildLife.getDependencyBuildLifeArray()) {
                if (dependency instanceof BuildLife) {
                    BuildLife depBuildLife = (BuildLife) dependency;
                    if (!result.containsKey(depBuildLife.getProfile())) {
                        result.put(depBuildLife.getProfile(), depBuildLife);
                    }
                    result.putAll(getBuildLifeDependenciesByProfile(depBuildLife));
                }
            }
        }
        return result;
    }

    
    /**
     * Returns an empty array for a case already in wcaseSet, which stops repeated reads and
     * endless descent through shared dependencies. Otherwise it marks the case and reads all of
     * its traces. It then descends through the dependencies of wcase.getBuildLife(). The list
     * keeps duplicates across cases, and the public caller removes them with a set.
     */
    private static ChangeLog[] getChangeLogArrayWithDependents(WorkflowCase wcase, Set<WorkflowCase> wcaseSet)
    throws XmlParsingException {
        List<ChangeLog> resultList = new ArrayList<ChangeLog>();
        
        if (!wcaseSet.contains(wcase)) {
            wcaseSet.add(wcase);
            
            JobTrace[] traceArray = wcase.getJobTraceArray();
            for (JobTrace element : traceArray) {
                ChangeLog[] logs = instance.getChangelogArray0(element);
                Collections.addAll(resultList, logs);
            }
            
            CodestationCompatableBuildLife[] dependencyBuildLifeArray = 
                wcase.getBuildLife().getDependencyBuildLifeArray();
            
            for (CodestationCompatableBuildLife element : dependencyBuildLifeArray) {
                if (element instanceof BuildLife) {
                    BuildLife dependentBuildLife = (BuildLife)element;
                    WorkflowCase dependentWorkflow = 
                        dependentBuildLife.getOriginatingWorkflow();
                    Collections.addAll(resultList, getChangeLogArrayWithDependents(dependentWorkflow, wcaseSet));
                }
            }
        }
        
        ChangeLog[] result = new ChangeLog[resultList.size()];
        resultList.toArray(result);
        
        return result;
    }
    
    /**
     * Assumes the trace belongs to a build-life workflow; the cast fails for other trace types.
     */
    private static BuildLife getBuildLifeForJobTrace(JobTrace jobTrace) {
        BuildLifeJobTrace buildLifeJobTrace = 
            (BuildLifeJobTrace) jobTrace;
        return buildLifeJobTrace.getWorkflowCase().getBuildLife();
    }

    /**
     * The one object used to call the instance method getChangelogArray0 from the static methods;
     * static initialization creates it before any of them can run.
     */
    private static ChangeLogHelper instance = new ChangeLogHelper();


    /**
     * Looks if there are any changes
     * @param jobTrace the job trace to check
     * @return true it there are any changes
     */
    public static boolean hasChanges(JobTrace jobTrace) throws XmlParsingException {
        boolean result = false;
        ChangeLog[] changeLogArray = instance.getChangelogArray0(jobTrace);
        // Stops at the first log that holds at least one change set; when the directory has no
        // logs the answer is false.
        for (int i = 0; i < changeLogArray.length && !result; i++) {
            if (changeLogArray[i].getChangeSetArray().length > 0) {
                result = true;
            }
        }
    
        return result;
    }

}
