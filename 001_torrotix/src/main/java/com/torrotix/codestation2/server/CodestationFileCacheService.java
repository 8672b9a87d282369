/*
 * A process-wide singleton that keeps one local directory cache per build life below the
 * Codestation var directory. Each cache is backed either by plain files or by a Harvest
 * repository, chosen by cacheType in the classpath resource codestation.cache.properties. Callers
 * bracket work with beginReadAction/endReadAction or beginWriteAction/endWriteAction on the
 * service, always calling end on the same thread as begin. getFileCache finds or creates the
 * cache, moves it to the front of the recently-used list and marks the calling thread as a user.
 * Inside each cache, a FIFO thread queue and a reader count guarded by one mutex let readers run
 * together while a writer waits for its turn and for readers to finish. After each end action,
 * cleanCaches evicts idle caches until the total size fits MaximumCaching.
 */
package com.torrotix.codestation2.server;

import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.runtime.paths.CodestationPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.command.Command;
import com.torrotix.command.var.VString;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.vcsdriver3.harvest.HarvestCheckInCommand;
import com.torrotix.vcsdriver3.harvest.HarvestCheckOutForUpdateCommand;
import com.torrotix.vcsdriver3.harvest.HarvestPopulateWorkspaceCommand;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class CodestationFileCacheService {

    private static Logger log = Logger.getLogger(CodestationFileCacheService.class);

    static CodestationFileCacheService instance = null;

    /**
     * Synchronized so only one instance is built. The first call also scans the existing cache
     * directories, so it can be slow.
     */
    public static synchronized CodestationFileCacheService getInstance() {
        if (instance == null) {
            instance = new CodestationFileCacheService();
        }
        return instance;
    }

    /**
     * Per-build-life cache. The threads set tracks threads that have fetched this cache and not
     * yet finished with it; a non-empty set protects the cache from eviction. The queue fixes the
     * order in which begin calls proceed.
     */
    static abstract class AbstractFileCache {

        protected static final File varDir;

        protected static final String varDirPath;

        static {
            // varDir is the parent of the resolved repository directory. For example, a repository
            // dir of /data/var/codestation gives /data/var, which is then the base for the startup
            // scan and for Harvest paths.
            String rawRepoRoot = "${anthill3/codestation.repository.dir}";
            String repoRoot = VarService.getInstance().resolve(rawRepoRoot);
            if (!repoRoot.endsWith(File.separator)) {
                repoRoot += File.separator;
            }
            varDir = new File(repoRoot).getParentFile().getAbsoluteFile();
            varDirPath = varDir.getAbsolutePath();
        }

        protected final File cacheDir;

        /**
         * -1 means the size has not been computed yet; otherwise it holds the total bytes of files
         * under cacheDir.
         */
        protected long cacheSize = -1;

        private final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());

        private final List<Thread> queue = Collections.synchronizedList(new LinkedList<Thread>());

        private final Object mutex = new Object();

        /**
         * Number of readers currently between beginReadAction and endReadAction; read and written
         * only while holding mutex.
         */
        private int readerCount = 0;

        public AbstractFileCache(CodestationCompatableBuildLife life) {
            String rawBuildLifePath = CodestationPathHelper.getInstance().getBasePath(life);
            String buildLifePath = VarService.getInstance().resolve(rawBuildLifePath);
            cacheDir = new File(buildLifePath).getAbsoluteFile();
        }

        /**
         * The directory is scanned only on the first call. After that the stored value is
         * returned, except that a missing directory reports 0. The value is refreshed by
         * endWriteAction and by HarvestBackedCache.populate.
         */
        public long getCacheSize() {
            synchronized (mutex) {
                if (cacheSize == -1) {
                    cacheSize = calculateCacheSize();
                }
                else if (!cacheDir.exists()) {
                    cacheSize = 0;
                }
                return cacheSize;
            }
        }

        /**
         * Used at startup, outside any read or write bracket. It removes the current thread from
         * the use set that getFileCache just added it to, so the cache counts as idle for
         * eviction.
         */
        public void initCache() {
            synchronized (mutex) {
                populate();
                threads.remove(Thread.currentThread());
            }
        }

        /**
         * The thread joins the use set and the queue before taking the mutex, so its turn is fixed
         * by arrival order. It stays at the head of the queue until endWriteAction, which blocks
         * every later reader and writer.
         */
        public void beginWriteAction() {
            threads.add(Thread.currentThread());
            queue.add(Thread.currentThread());
            synchronized (mutex) {
                populate();

                // Rechecked after every notifyAll, because a wake-up does not mean this thread has
                // reached the head.
                while (!Thread.currentThread().equals(queue.get(0))) {
                    try {
                        mutex.wait();
                    }
                    catch (InterruptedException e) {
                        // An interrupt does not cancel the wait: it is reported and the loop waits
                        // again.
                        ExceptionService.getInstance().handleSystemException(e);
                    }
                }

                // Readers that started earlier and have already left the queue must finish before
                // the write may proceed.
                while (readerCount > 0) {
                    try {
                        mutex.wait();
                    }
                    catch (InterruptedException e) {
                        ExceptionService.getInstance().handleSystemException(e);
                    }
                }
            }
        }

        /**
         * Must be called on the thread that called beginWriteAction, because removal uses the
         * current thread. Commit failures are logged and rethrown. The size is recomputed before
         * taking the mutex so the directory scan does not hold the lock.
         */
        public void endWriteAction() throws Exception {
            try {
                commit();
            }
            catch (Exception e) {
                log.error(e);
                throw e;
            }
            finally {
                long cacheSize = calculateCacheSize();

                synchronized (mutex) {
                    this.cacheSize = cacheSize;

                    mutex.notifyAll();
                    // Removing this thread from the head lets the next queued thread pass its wait
                    // loop once the mutex is released.
                    queue.remove(Thread.currentThread());
                    threads.remove(Thread.currentThread());
                }
            }
        }

        /**
         * A reader leaves the queue as soon as it has counted itself, so the next queued reader
         * can also start. For example, with queue R1, R2, W: R1 and R2 raise readerCount to 2 and
         * leave. W then reaches the head and waits until both endReadAction calls bring the count
         * back to 0.
         */
        public void beginReadAction() {
            threads.add(Thread.currentThread());
            queue.add(Thread.currentThread());
            synchronized (mutex) {
                populate();

                while (!Thread.currentThread().equals(queue.get(0))) {
                    try {
                        mutex.wait();
                    }
                    catch (InterruptedException e) {
                        ExceptionService.getInstance().handleSystemException(e);
                    }
                }

                readerCount++;
                queue.remove(Thread.currentThread());
                mutex.notifyAll();
            }
        }

        /**
         * Must run on the thread that called beginReadAction, because only the current thread is
         * removed from the use set.
         */
        public void endReadAction() {
            synchronized (mutex) {
                readerCount--;
                mutex.notifyAll();
                threads.remove(Thread.currentThread());
            }
        }

        /**
         * Called by getFileCache under the service's cacheMap lock, so a cache cannot be evicted
         * between lookup and the caller's begin call.
         */
        public void addCurrentThreadToUseSet() {
            threads.add(Thread.currentThread());
        }

        public boolean isInUse() {
            return threads.size() > 0;
        }

        /**
         * Sums the lengths of the files returned by FileUtils.getDirectoryFiles; a missing
         * directory counts as 0.
         */
        protected long calculateCacheSize() {
            long cacheSize = 0;
            if (cacheDir.exists()) {
                Iterator<File> itr = FileUtils.getDirectoryFiles(cacheDir);
                while (itr.hasNext()) {
                    File tempFile = itr.next();
                    cacheSize += tempFile.length();
                }
            }
            return cacheSize;
        }

        /**
         * When running inside a step, Harvest command output goes to the current command's stdout;
         * otherwise it goes to System.out. getStdErrSink does the same for stderr.
         */
        protected PrintStream getStdOutSink() {
            PrintStream stdOutSink = System.out;
            StepExecutor executor = StepExecutor.getCurrent();
            if (executor != null) {
                Command parent = executor.getCurrentCommand();
                if (parent != null) {
                    stdOutSink = parent.getStandardOut();
                }
            }
            return stdOutSink;
        }

        protected PrintStream getStdErrSink() {
            PrintStream stdErrSink = System.err;
            StepExecutor executor = StepExecutor.getCurrent();
            if (executor != null) {
                Command parent = executor.getCurrentCommand();
                if (parent != null) {
                    stdErrSink = parent.getStandardErr();
                }
            }
            return stdErrSink;
        }

        /**
         * Called under mutex at every begin action to make sure the local directory exists.
         */
        protected abstract void populate();

        /**
         * Called at the end of a write to push local changes to the backing store; its exceptions
         * reach the caller of endWriteAction.
         */
        protected abstract void commit() throws Exception;

        /**
         * Called by cleanCaches when the cache is evicted.
         */
        protected abstract void clean();

    }

    /**
     * The local directory is the only store, so commit and clean do nothing. Eviction only drops
     * the cache's bookkeeping; its files stay on disk and are counted again if the cache is
     * recreated.
     */
    static class FileBackedCache extends AbstractFileCache {

        public FileBackedCache(CodestationCompatableBuildLife life) {
            super(life);
        }

        @Override
        protected void populate() {
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    log.warn("Unable to create cache directory '" + cacheDir.getPath() + "'.");
                }
            }
        }

        @Override
        protected void commit() {
            return;
        }

        @Override
        protected void clean() {
            return;
        }

    }

    /**
     * Mirrors each build life's directory to and from a Harvest repository under the view path
     * /codestation, using the connection settings from the cache properties.
     */
    static class HarvestBackedCache extends AbstractFileCache {

        private final VString commandLocation;

        private final String broker;

        private final String username;

        private final String password;

        protected final String cacheRelPath;

        private final String project;

        private final String state;

        private final String packageName;

        private final String updateProcessName;

        public HarvestBackedCache(CodestationCompatableBuildLife life, Properties additionalProperties) {
            super(life);

            // Path of cacheDir below varDir. For example, with varDir /data/var and cacheDir
            // /data/var/codestation/p/42 it is codestation/p/42, which gives the view path
            // /codestation/codestation/p/42 at 503.
            this.cacheRelPath = FileUtils.getRelativeFileName(varDir, cacheDir);

            String commandLocation = additionalProperties.getProperty("commandLocation");
            broker = additionalProperties.getProperty("broker");
            username = additionalProperties.getProperty("username");
            password = additionalProperties.getProperty("password");

            // commandLocation, broker, username and password are required and are checked in that
            // order; a missing one throws NullPointerException with a message. The remaining
            // settings have defaults.
            if (commandLocation == null) {
                throw new NullPointerException("Command Location Not Specified");
            }
            this.commandLocation = new VString(commandLocation);

            if (broker == null) {
                throw new NullPointerException("Broker Not Specified");
            }

            if (username == null) {
                throw new NullPointerException("Username Not Specified");
            }

            if (password == null) {
                throw new NullPointerException("Password Not Specified");
            }

            project = additionalProperties.getProperty("project", "codestation");
            state = additionalProperties.getProperty("state", "Work");
            packageName = additionalProperties.getProperty("packageName", "package1");
            updateProcessName = additionalProperties.getProperty("updateProcessName", "Check Out for Update");
        }

        @Override
        public void beginWriteAction() {
            // Once it has exclusive access, the writer checks out the build life's files for
            // update into cacheDir before changing them. A failure, for example when the build
            // life is not yet in Harvest, is only logged and the write still proceeds.
            super.beginWriteAction();

            try {
                HarvestCheckOutForUpdateCommand cmd = null;

                cmd = new HarvestCheckOutForUpdateCommand(ParameterResolver.getSecurePropertyValues());
                cmd.setStandardOut(getStdOutSink());
                cmd.setStandardErr(getStdErrSink());
                cmd.setCommandLocation(commandLocation);
                cmd.setBroker(broker);
                cmd.setUsername(username);
                cmd.setPassword(password);
                cmd.setProject(project);
                cmd.setState(state);
                cmd.setPackageName(packageName);
                cmd.setProcessName(updateProcessName);

                // Harvest view paths use '/': separators are converted and a leading slash is
                // ensured before the /codestation prefix is added.
                String viewPath = cacheRelPath.replace(File.separatorChar, '/');
                if (!viewPath.startsWith("/")) {
                    viewPath = "/" + viewPath;
                }

                cmd.setViewPath("/codestation" + viewPath);
                cmd.setFilePatternArray(new String[] {"*"});
                cmd.setWorkDir(PathBuilder.buildPath(cacheDir.getPath()));
                cmd.execute();
            }
            catch (Exception e) {
                log.warn("An error was encountered checking out this buildlife (May be due to not existing in repository yet): "
                        + e.getMessage());
                log.debug(e, e);
            }

            return;
        }

        @Override
        protected void commit() throws Exception {

            if (cacheDir.exists()) {
                HarvestCheckInCommand cmd = new HarvestCheckInCommand(ParameterResolver.getSecurePropertyValues());
                cmd.setStandardOut(getStdOutSink());
                cmd.setStandardErr(getStdErrSink());
                cmd.setCommandLocation(commandLocation);
                cmd.setBroker(broker);
                cmd.setUsername(username);
                cmd.setPassword(password);
                cmd.setProject(project);
                cmd.setPackageName(packageName);
                cmd.setState(state);

                cmd.setWorkDir(PathBuilder.buildPath(varDirPath));
                cmd.setFilePatternArray(new String[] {cacheRelPath + File.separator + "*"});
                cmd.setViewPath("/codestation");
                cmd.execute();

                removeHarvestSigFiles();
            }
        }

        @Override
        protected void populate() {
            // Fetches from Harvest only when the local directory is missing; an existing directory
            // is used as is. A failed mkdirs is only logged and the fetch is still attempted. A
            // failed fetch removes the directory again, so the next populate fetches once more.
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    log.warn("Unable to create cache directory '" + cacheDir.getPath() + "'.");
                }

                try {
                    HarvestPopulateWorkspaceCommand cmd = null;

                    cmd = new HarvestPopulateWorkspaceCommand(ParameterResolver.getSecurePropertyValues());
                    cmd.setStandardOut(getStdOutSink());
                    cmd.setStandardErr(getStdErrSink());
                    cmd.setCommandLocation(commandLocation);
                    cmd.setBroker(broker);
                    cmd.setUsername(username);
                    cmd.setPassword(password);
                    cmd.setProject(project);
                    cmd.setState(state);

                    String viewPath = cacheRelPath.replace(File.separatorChar, '/');
                    if (!viewPath.startsWith("/")) {
                        viewPath = "/" + viewPath;
                    }

                    cmd.setViewPath("/codestation" + viewPath);
                    cmd.setFilePatternArray(new String[] {"*"});
                    cmd.setWorkDir(PathBuilder.buildPath(cacheDir.getPath()));
                    cmd.execute();

                    removeHarvestSigFiles();
                }
                catch (Exception e) {
                    log.warn("An error was encountered checking out this buildlife (May be due to not existing in repository yet): "
                            + e.getMessage());
                    log.debug(e, e);
                    FileUtils.deleteFile(cacheDir);
                }

                // Recomputed whether the fetch worked or not; after a failed fetch the directory
                // is deleted and the size becomes 0.
                cacheSize = calculateCacheSize();
            }
        }

        @Override
        protected void clean() {
            // Deletes the local copy; the next populate fetches it again from Harvest because the
            // directory is then missing.
            FileUtils.deleteFile(cacheDir);
        }

        /**
         * Deletes every file named .harvest.sig under cacheDir, so they do not stay in the cache
         * or count toward its size. A failed delete is only logged.
         */
        protected void removeHarvestSigFiles() {
            FileFilter sigFileFilter = new FileFilter() {

                public boolean accept(File arg0) {
                    return ".harvest.sig".equals(arg0.getName());
                }

            };

            Iterator<File> sigFilesItr = FileUtils.getDirectoryFiles(cacheDir, sigFileFilter);
            while (sigFilesItr.hasNext()) {
                File sigFile = sigFilesItr.next();
                if (sigFile.exists()) {
                    if (!sigFile.delete()) {
                        log.warn("Unable to delete file '" + sigFile.getPath() + "'.");
                    }
                }
            }
        }

    }

    /**
     * null means no limit, in which case cleanCaches returns at once.
     */
    private Long maximumCaching = null;

    private String cacheType = "File";

    private Properties additionalProps = new Properties();

    /**
     * Keyed by the build life's Handle. Both this map and recentlyUsedList are guarded by
     * synchronizing on cacheMap; the list keeps the most recently used cache first.
     */
    private HashMap<Handle, AbstractFileCache> cacheMap = new HashMap<Handle, AbstractFileCache>();

    private LinkedList<AbstractFileCache> recentlyUsedList = new LinkedList<AbstractFileCache>();

    /**
     * If the properties resource is missing, the defaults are a File cache with no size limit.
     */
    private CodestationFileCacheService() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        InputStream in = cl.getResourceAsStream("codestation.cache.properties");
        if (in != null) {
            try {
                additionalProps.clear();
                additionalProps.load(in);
            }
            catch (IOException e) {
                log.error(e);
            }
            finally {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // do nothing
                }
            }
        }

        cacheType = additionalProps.getProperty("cacheType", "File");
        
        String maxCachingString = additionalProps.getProperty("MaximumCaching");
        if (maxCachingString != null) {
            try {
                maximumCaching = Long.valueOf(maxCachingString);
            }
            catch (NumberFormatException nfe) {
                // An unparsable MaximumCaching leaves the limit null, so the message always
                // reports "unlimited".
                log.error("Specified maximum caching invalid (Using default value = "
                        + (maximumCaching == null ? "unlimited" : String.valueOf(maximumCaching)) + " bytes)", nfe);
            }
        }

        // Registers existing caches under varDir/codestation/<project>/<id>. Entries whose name is
        // not a number, and non-directories, are skipped. A persistence failure aborts
        // construction with a runtime exception.
        File[] codestationProjectDirs = new File(AbstractFileCache.varDir, "codestation").listFiles();
        if (codestationProjectDirs != null) {
            for (int i = 0; i < codestationProjectDirs.length; i++) {
                if (codestationProjectDirs[i].isDirectory()) {
                    File[] lifeDirs = codestationProjectDirs[i].listFiles();
                    for (int j = 0; j < lifeDirs.length; j++) {
                        CodestationCompatableBuildLife life = null;
                        if (lifeDirs[j].isDirectory()) {
                            try {
                                Long id = Long.valueOf(lifeDirs[j].getName());
                                life = CodestationBuildLifeFactory.getInstance().restore(id);
                            }
                            catch (NumberFormatException nfe) {
                                continue;
                            }
                            catch (PersistenceException e) {
                                throw new PersistenceRuntimeException(e);
                            }
                        }
                        if (life != null) {
                            initCache(life);
                        }
                    }
                }
            }
        }

        // Same scan for varDir/artifacts, restoring build lives through BuildLifeFactory instead.
        File[] anthillProjectDirs = new File(AbstractFileCache.varDir, "artifacts").listFiles();
        if (anthillProjectDirs != null) {
            for (int i = 0; i < anthillProjectDirs.length; i++) {
                if (anthillProjectDirs[i].isDirectory()) {
                    File[] lifeDirs = anthillProjectDirs[i].listFiles();
                    for (int j = 0; j < lifeDirs.length; j++) {
                        CodestationCompatableBuildLife life = null;
                        if (lifeDirs[j].isDirectory()) {
                            try {
                                Long id = Long.valueOf(lifeDirs[j].getName());
                                life = BuildLifeFactory.getInstance().restore(id);
                            }
                            catch (NumberFormatException nfe) {
                                continue;
                            }
                            catch (PersistenceException e) {
                                throw new PersistenceRuntimeException(e);
                            }
                        }
                        if (life != null) {
                            initCache(life);
                        }
                    }
                }
            }
        }
        
        // First eviction pass, run once every existing cache has been registered.
        cleanCaches();
    }

    public void initCache(CodestationCompatableBuildLife buildlife) {
        getFileCache(buildlife).initCache();
    }

    public void beginWriteAction(CodestationCompatableBuildLife buildlife) {
        getFileCache(buildlife).beginWriteAction();
    }

    /**
     * Eviction runs after the thread has left the cache's use set, so this cache may be evicted
     * itself. If endWriteAction throws, no eviction happens.
     */
    public void endWriteAction(CodestationCompatableBuildLife buildlife) throws Exception {
        getFileCache(buildlife).endWriteAction();
        cleanCaches();
    }

    public void beginReadAction(CodestationCompatableBuildLife buildlife) {
        getFileCache(buildlife).beginReadAction();
    }

    public void endReadAction(CodestationCompatableBuildLife buildlife) {
        getFileCache(buildlife).endReadAction();
        cleanCaches();
    }

    /**
     * A new Handle is built on every call, so finding an existing entry depends on Handle
     * equality. The cache's own begin methods are called outside the cacheMap lock, so a thread
     * waiting on one cache does not block lookups of other caches.
     */
    private AbstractFileCache getFileCache(CodestationCompatableBuildLife buildlife) {
        AbstractFileCache cache = null;
        Handle handle = new Handle((Persistent) buildlife);
        synchronized (cacheMap) {
            cache = cacheMap.get(handle);
            if (cache == null) {
                cache = createCache(buildlife);
                cacheMap.put(handle, cache);
            }

            recentlyUsedList.remove(cache);
            recentlyUsedList.addFirst(cache);

            cache.addCurrentThreadToUseSet();
        }
        return cache;
    }

    /**
     * The type is matched case-insensitively. Any value other than Harvest or File throws
     * IllegalStateException the first time a cache is needed, which includes the startup scan.
     */
    private AbstractFileCache createCache(CodestationCompatableBuildLife life) {
        AbstractFileCache cache;
        if ("Harvest".equalsIgnoreCase(cacheType)) {
            cache = new HarvestBackedCache(life, additionalProps);
        }
        else if ("File".equalsIgnoreCase(cacheType)) {
            cache = new FileBackedCache(life);
        }
        else {
            throw new IllegalStateException("Unkown cache type specified");
        }
        return cache;
    }

    /**
     * The forward pass walks from most to least recently used, adding up sizes. Once the running
     * total passes the limit, every idle cache from that point on is cleaned and dropped. Example
     * with limit 100 and list A(60), B(50), C(30), all idle: the total reaches 110 at B, so B is
     * evicted and the total drops back to 60; C then brings it to 90 and stays.
     */
    private void cleanCaches() {
        synchronized (cacheMap) {
            if (maximumCaching == null) {
                return;
            }

            ListIterator<AbstractFileCache> itr = recentlyUsedList.listIterator();
            long totalCacheSize = 0;

            while (itr.hasNext()) {
                AbstractFileCache cache = itr.next();
                totalCacheSize += cache.getCacheSize();

                if (totalCacheSize > maximumCaching) {
                    if (!cache.isInUse()) {
                        totalCacheSize -= cache.getCacheSize();
                        cache.clean();
                        itr.remove();
                        // Removes the map entry whose value is this cache, because its Handle key
                        // is not at hand here.
                        cacheMap.values().remove(cache);
                    }
                }
            }

            // The iterator is now at the end, so this pass walks back from least recent toward the
            // front and can evict caches before the point where the limit was crossed. Example:
            // A(60, idle), B(50, in use). The forward pass ends at 110 because B is in use and is
            // kept. Going back, B is skipped and A is evicted, leaving 50.
            while ((totalCacheSize > maximumCaching) && (itr.hasPrevious())) {
                AbstractFileCache cache = itr.previous();
                if (!cache.isInUse()) {
                    totalCacheSize -= cache.getCacheSize();
                    cache.clean();
                    itr.remove();
                    cacheMap.values().remove(cache);
                }
            }
        }
    }

}
