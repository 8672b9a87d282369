/*
 * Serves workspace viewer requests for a job trace by running the wsviewer plugin jar on an agent.
 * getFile and getTree each pick an online agent for the trace, read the trace's work.dir.path
 * property, build a plugin-script command that starts java from the agent's JAVA_HOME with an
 * upload subcommand and the caller's post URL, and hand it to execute. execute runs a
 * CommandRunner on a shared pool thread inside a unit of work for the current user and waits up to
 * 60 seconds only for the start; start failures become CommandFailedException, while later
 * failures and non-zero exits are only logged.
 */
package com.torrotix.anthill3.wsviewer;

import com.torrotix.anthill3.command.plugin.RunPluginScriptCommandBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agent.AgentPropertyValue;
import com.torrotix.anthill3.domain.distribution.DistributedServer;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.JobTraceFactory;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkRunnable;
import com.torrotix.anthill3.runtime.scripting.helpers.ServerSettingsLookup;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.command.Command;
import com.torrotix.command.path.SimplePath;
import com.torrotix.command.plugin.PluginArgument;
import com.torrotix.command.plugin.PluginArgumentType;
import com.torrotix.command.plugin.RunPluginScriptCommand;
import com.torrotix.commons.util.ArrayUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.wsviewer.servlet.AgentOfflineException;
import com.torrotix.wsviewer.servlet.CommandFailedException;
import com.torrotix.wsviewer.servlet.NoAgentException;
import com.torrotix.wsviewer.servlet.NoJobTraceException;
import com.torrotix.wsviewer.servlet.NoWorkDirException;
import com.torrotix.wsviewer.servlet.WorkspaceViewerService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class WorkspaceViewerServiceImpl
    implements WorkspaceViewerService, Thread.UncaughtExceptionHandler {

    private static final Logger log = Logger.getLogger(WorkspaceViewerServiceImpl.class);


    /**
     * Zero core threads with a SynchronousQueue means each submitted task is handed to an idle
     * thread or gets a new one, with no upper bound; idle threads end after 30 seconds, and daemon
     * threads do not keep the JVM alive.
     */
    static final class ExecutorInit {
        // Need this class so we get this initialized on first use
        static final ExecutorService executor = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE,
            30L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new NamedThreadFactory("WsViewerPool", NamedThreadFactory.ThreadMode.DAEMON));
    }

    @Override
    public String getPostBaseUrl() {
        // Returns the agent external URL from the current server settings, the same base
        // CommandRunner uses for its log submission URL.
        return ServerSettingsLookup.getCurrent().getAgentExternalUrl();
    }


    @Override
    public void getFile(long jobTraceId, String postUrl, String path,
                long offset, long length, String conversion)
            throws Exception {

        if (log.isDebugEnabled()) {
            log.debug(String.format("Getting file:%n"
                + "  jobTraceId=%d%n"
                + "  postUrl=%s%n"
                + "  path=%s%n"
                + "  offset=%d%n"
                + "  length=%d%n"
                + "  conversion=%s",
                jobTraceId, postUrl, path, offset, length, conversion));
        }

        // getAgent runs first, so an unknown trace ID is reported as NoJobTraceException before
        // getDirectory restores the same trace for its work directory.
        Agent agent = getAgent(jobTraceId);
        String directory = getDirectory(jobTraceId);

        RunPluginScriptCommand cmd = buildCommand(agent);
        // The plugin receives, in order, the subcommand, the post URL, the work directory, the
        // path, offset and length as decimal strings, and the conversion; for example offset 0 and
        // length 4096 are sent as "0" and "4096".
        cmd.setCommandArgs(Arrays.asList(
            new PluginArgument(PluginArgumentType.FILE, getJvm(agent)),
            new PluginArgument(PluginArgumentType.VALUE, "-jar"),
            new PluginArgument(PluginArgumentType.FILE, "wsviewer-plugin.jar"),
            new PluginArgument(PluginArgumentType.VALUE, "upload-file"),
            new PluginArgument(PluginArgumentType.VALUE, postUrl),
            new PluginArgument(PluginArgumentType.VALUE, directory),
            new PluginArgument(PluginArgumentType.VALUE, path),
            new PluginArgument(PluginArgumentType.VALUE, String.valueOf(offset)),
            new PluginArgument(PluginArgumentType.VALUE, String.valueOf(length)),
            new PluginArgument(PluginArgumentType.VALUE, conversion)));

        execute(agent, cmd);
    }


    @Override
    public void getTree(long jobTraceId, String postUrl)
            throws Exception {

        if (log.isDebugEnabled()) {
            log.debug(String.format("Getting tree:%n"
                + "  jobTraceId=%d%n"
                + "  postUrl=%s",
                jobTraceId, postUrl));
        }

        Agent agent = getAgent(jobTraceId);
        String directory = getDirectory(jobTraceId);

        RunPluginScriptCommand cmd = buildCommand(agent);
        // Same launch prefix as getFile, with the upload-tree subcommand taking only the post URL
        // and work directory.
        cmd.setCommandArgs(Arrays.asList(
            new PluginArgument(PluginArgumentType.FILE, getJvm(agent)),
            new PluginArgument(PluginArgumentType.VALUE, "-jar"),
            new PluginArgument(PluginArgumentType.FILE, "wsviewer-plugin.jar"),
            new PluginArgument(PluginArgumentType.VALUE, "upload-tree"),
            new PluginArgument(PluginArgumentType.VALUE, postUrl),
            new PluginArgument(PluginArgumentType.VALUE, directory)));

        execute(agent, cmd);

    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A failure from before the command was sent also reaches the request as its start
        // error. Failures after the start window are only logged here and never reach it.
        log.error("Error executing wsviewer command", e);
    }


    private void execute(Agent agent, Command cmd)
        throws Exception {
        // Passing this as the handler routes any exception escaping the runner to
        // uncaughtException for logging.
        CommandRunner runner = new CommandRunner(agent, cmd, this);

        // Run the command in a unit of work for the current user.
        ExecutorInit.executor.execute(
            new UnitOfWorkRunnable(UnitOfWork.getCurrent().getUser(), runner, this));

        // Check for start error.  This means the attempt to start the
        // agent-side process failed.  This is different from a run
        // error (process exit code) which we log.
        Throwable startError = runner.getStartError(60000L);
        // Null also when the 60000 ms wait ends before the runner reached execute, so the request
        // returns while the command may still be starting.
        if (startError != null) {
            throw new CommandFailedException(startError);
        }
    }


    private RunPluginScriptCommand buildCommand(Agent agent)
        throws Exception {
        PluginFactory factory = PluginFactory.getInstance();
        // Looks up the installed plugin by id; its id, version and hash are copied onto the
        // command below.
        Plugin plugin = factory.restoreForPluginId("com.torrotix.anthill3.plugin.WsViewer");
        
        if (plugin == null) {
            throw new Exception("Workspace Viewer plugin not installed");
        }

        RunPluginScriptCommandBuilder builder = new RunPluginScriptCommandBuilder();
        RunPluginScriptCommand result = builder.buildCommand(Collections.emptySet());

        result.setServerAddress(getAgentServerUrl(agent));
        result.setPluginId(plugin.getPluginId());
        result.setPluginVersion(plugin.getPluginVersion());
        result.setPluginHash(plugin.getPluginHash());
        // The work directory is ".", so the job's real workspace reaches the plugin only as the
        // directory argument.
        result.setWorkDir(new SimplePath(".", true));
        // Cleared here; CommandRunner sets the real log submission URL with its key just before
        // sending the command.
        result.setLogSubmissionUrl(null);

        return result;
    }


    private String getJvm(Agent agent)
        throws Exception {
        AgentPropertyValue val = agent.getPropertyValue("env/JAVA_HOME");
        if (val == null) {
            throw new CommandFailedException("JAVA_HOME not defined");
        }

        // The value is used as is, so JAVA_HOME "/opt/jdk" gives "/opt/jdk/bin/java", and a
        // trailing slash in JAVA_HOME would give a double slash.
        return val.getValue() + "/bin/java";
    }

    
    private String getAgentServerUrl(Agent agent) {
        // An agent with no preferred server, or whose preferred server is inactive, is given the
        // server settings' agent external URL instead.
        DistributedServer server = agent.getPreferredServer();

        String result;
        if (server != null && server.isActive()) {
            result = server.getAddress();
        }
        else {
            result = ServerSettingsLookup.getCurrent().getAgentExternalUrl();
        }

        return result;
    }
    

    private String getDirectory(long jobTraceId)
        throws Exception {
        JobTraceFactory traceFactory = JobTraceFactory.getBaseInstance();
        JobTrace jobTrace = traceFactory.restore(jobTraceId);
        // A trace without this property yields NoWorkDirException; the value is passed to the
        // plugin unchanged.
        String result = jobTrace.getProperty("work.dir.path");
        if (result == null)
            throw new NoWorkDirException("work.dir.path property not defined for job trace ID=" + jobTraceId);

        return result;
    }


    private Agent getAgent(long jobTraceId)
        throws Exception {
        Agent result = null;

        JobTraceFactory traceFactory = JobTraceFactory.getBaseInstance();
        JobTrace jobTrace = traceFactory.restore(jobTraceId);
        if (jobTrace == null) {
            throw new NoJobTraceException("No job trace for ID=" + jobTraceId);
        }

        Agent agent = jobTrace.getAgent();
        if (agent == null) {
            throw new NoAgentException("No agent for job trace ID=" + jobTraceId);
        }

        // Candidate agents come from wsviewer.alternateAgentIds when it lists at least one ID;
        // that list replaces the trace's own agent rather than adding to it, and an empty or
        // missing property falls back to the trace's agent alone.
        long[] ids = null;
        AgentPropertyValue prop = agent.getPropertyValue("wsviewer.alternateAgentIds");
        if (prop != null) {
            ids = parseIds(prop.getValue());
            if (ids.length == 0) {
                ids = null;
            }
        }
        
        if (ids == null) {
            ids = new long[] { agent.getId() };
        }

        // Shuffling with a fresh Random spreads requests across candidates, since the loop takes
        // the first online one in shuffled order.
        ArrayUtil.shuffle(new Random(), ids, 0, ids.length);

        AgentFactory agentFactory = AgentFactory.getInstance();
        AgentManager manager = AgentManager.getInstance();

        for (long id: ids) {
            agent = agentFactory.restore(id);
            if (manager.getAgentStatus(agent).isOnline()) {
                result = agent;
                break;
            }
        }

        if (result == null) {
            throw new AgentOfflineException("No usable agent online");
        }

        return result;
    }


    long[] parseIds(String s) {
        // Splitting on single separator characters leaves empty tokens, for example "12, 15;20"
        // gives "12", "", "15", "20"; filterEmpty's count sizes the result, which is filled from
        // the first len entries, giving 12, 15, 20.
        String[] ids = s.split("[\\s,;]"); // Allow some whitespace or separators
        int len = StringUtil.filterEmpty(ids, 0, ids.length);
        long[] result = new long[len];
        for (int i = 0; i < len; i++) {
            // A token that is not a decimal long throws NumberFormatException, which propagates
            // out of getAgent.
            result[i] = Long.parseLong(ids[i]);
        }

        return result;
    }

}//End Class
