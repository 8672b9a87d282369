/*
 * Base for change log steps. Subclasses write change log XML files into the agent's change log
 * directory in perform0. perform then copies those files to the server and records their change
 * sets against the current build life, skipping everything when the step config yields no start
 * date. moveChangeLogFilesToServer lists the agent directory through a file service client and
 * transfers each XML file into the server change log directory. It then parses each file and finds
 * or creates the repository user and change set for each entry before adding the change set to the
 * build life. The service registry and file service client factory are looked up lazily and can be
 * replaced through setters.
 */
package com.torrotix.anthill3.step.vcs;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSetFactory;
import com.torrotix.anthill3.domain.repository.RepositoryUser;
import com.torrotix.anthill3.domain.repository.RepositoryUserFactory;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.services.repositoryusers.RepositoryUsersService;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;
import com.torrotix.drivers.file.TransferFileCommand;
import com.torrotix.vcsdriver3.Change;
import com.torrotix.vcsdriver3.ChangeLog;
import com.torrotix.vcsdriver3.ChangeLogXmlParser;
import com.torrotix.vcsdriver3.ChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class GetChangeLogStep extends AbstractVcsStep {
    protected final static Logger log = Logger.getLogger(GetChangeLogStep.class);
    
    /**
     * Only agent files whose names end with this suffix are transferred and parsed; others are
     * skipped.
     */
    public final static String XML_EXTENSION = ".xml";
    /**
     * Stands in for a null or empty change set user, so all such change sets share one repository
     * user per repository.
     */
    public final static String UNKNOWN_REPO_USERNAME = "[unknown]";
    
    /**
     * The base class reads this config for the start date and to decide whether change sets are
     * persisted.
     */
    protected GetChangelogStepConfig stepConfig = null;
    
    /**
     * Both fields are filled on first use by their synchronized getters unless set beforehand.
     */
    private ServiceRegistry serviceRegistry;
    private FileServiceClientFactory fileServiceClientFactory;
    
    /**
     * CTOR
     */
    public GetChangeLogStep(GetChangelogStepConfig stepConfig) {
        super();
        
        this.stepConfig = stepConfig;
    }

    
    /**
     * Subclass hook that writes change log files for changes since startDate into the agent change
     * log directory. perform calls it only with a non-null date and moves the files right after.
     */
    public abstract void perform0(Date startDate)
        throws CommandException;
        
    
    /**
     * @return Returns the stepConfig.
     */
    protected GetChangelogStepConfig getStepConfig() {
        return this.stepConfig;
    }
    
    
    /**
     * Final so the order stays fixed: start date, then subclass work, then file transfer.
     * Unchecked exceptions pass through unchanged, while checked ones are logged and wrapped in
     * CommandException.
     */
    @Override
    public final void perform() throws CommandException {
        Date startDate = this.getStepConfig().calculateChangeLogStartDate();
        if (startDate != null) {
            this.perform0(startDate);
            
            try {
                this.moveChangeLogFilesToServer();
            }
            catch (RuntimeException x) {
                throw x;
            }
            catch (Exception x) {
                log.error(x.getMessage(), x);
                throw new CommandException(x);
            }
        }
        else {
            // We don't expect to have a start date for the first time we run this.
            Project project = ProjectLookup.getCurrent();
            log.info("First build life of project " + project.getName() + ". Get change log step skipped.");
        }
    }
    
    
    protected void moveChangeLogFilesToServer() throws IOException, InternalServiceException, CommandException, MalformedURLException, PersistenceException {
        // Get the list of files in the agent change log dir
        JobTrace jobTrace = getExecutor().getJobTrace();
        // Without a current build life the files are still copied, but nothing is written to the
        // database.
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        
        FileServiceClient fsClient = newFileServiceClient(getAgent().getEndpoint());
        String changelogPathStr = ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);
        File changeLogDir = new File(changelogPathStr);
        // The listing goes through the agent's endpoint, so the names come from the agent's change
        // log directory.
        FileInfo[] changeLogFileInfos = fsClient.getFileInfoList(changeLogDir);
        // Taken from the build life's source config on the first file loaded and reused for the
        // rest.
        Repository repository = null;
        
        // Caches users by name across all files of this run. Entries are only added when changes
        // are persisted.
        Map<String, RepositoryUser> userMap = new HashMap<String, RepositoryUser>();
        
        // Loop through the files
        for (int i = 0; i < changeLogFileInfos.length; i++) {
            FileInfo changeLogFileInfo = changeLogFileInfos[i];
            String changeLogFileName = changeLogFileInfo.getName();
            if (!changeLogFileName.endsWith(XML_EXTENSION)) {
                continue;
            }
            
            // Abort is checked before each XML file. Files already transferred and loaded stay as
            // they are, and the rest are skipped.
            if (getJob().isAborted()) {
                break;
            }
            
            ChangeLogPathHelper pathHelper = ChangeLogPathHelper.getInstance();
            String fileName = pathHelper.getServerChangeLogDirPath(jobTrace) + File.separator + changeLogFileName;
            Path pubPath = new WorkDirImplVar(fileName, false);
            
            File pubFile = pubPath.getPathFile();
            // An empty target file is created first so the path exists. If creation fails, the
            // whole move stops with an IOException.
            if (!pubFile.exists() && !pubFile.createNewFile()) {
                throw new IOException("Unable to create file '" + pubFile.getPath() + "'.");
            }
            
            // Create a command to copy the file
            TransferFileCommand getFileCmd = new TransferFileCommand(ParameterResolver.getSecurePropertyValues());
            getFileCmd.setVerbose(true);
            getFileCmd.setFileSubmissionUrl(getFileSubmissionUrl());
            getFileCmd.setSourcePath(changeLogFileInfo.getPath());
            getFileCmd.setDestinationDirectory(pubFile.getParentFile().getAbsolutePath());
            getFileCmd.setDestinationName(pubFile.getName());
        
            // The transfer runs on the agent and sends the file to the submission URL, naming
            // pubFile's directory and name as the destination.
            getExecutor().execute(getFileCmd, "transfer-file", getAgent());
            
            // Now load into database
            if (buildLife != null) {
                if(repository == null) { repository = buildLife.getProfile().getSourceConfig().getRepository(); }
                
                ChangeLogXmlParser parser = new ChangeLogXmlParser();
                InputStream input = null;
                
                try {
                    // The build life is locked and reloaded for each file before change sets are
                    // added, and the reloaded instance replaces the old reference.
                    buildLife = UnitOfWork.getCurrent().lockAndReload(buildLife);
                    
                    input = new FileInputStream(pubFile);
                    ChangeLog changeLog = parser.parse(input);
                    // A null result from the parser leaves this file with nothing to load.
                    if (changeLog != null) {
                        for (ChangeSet changeSet : changeLog.getChangeSetArray()) {
                            
                            // user
                            String username = changeSet.getUser();
                            if (username == null || username.length() == 0) {
                                username = UNKNOWN_REPO_USERNAME;
                            }
                            
                            // A user is looked up first in the in-run cache, then in the database
                            // by repository and name, and otherwise created and stored. For
                            // example, when changes are persisted, two change sets by the same
                            // committer reach the database lookup only once.
                            RepositoryUser user = userMap.get(username);
                            if (user == null) {
                                user = RepositoryUserFactory.getInstance().restoreForRepositoryAndName(
                                        repository, username);
                            }

                            if (user == null) {
                                user = new RepositoryUser();
                                user.setName(username);
                                user.setRepository(repository);
                                user.store();
                            }
                            
                            // When changes are not persisted, a missing user is still created and
                            // stored, but no change set is recorded or added to the build life.
                            if (stepConfig.isPersistingChanges()) {
                                userMap.put(username, user);

                                // comment
                                StringBuilder sb = new StringBuilder();
                                List<String> commentList = changeSet.getCommentLineStringList();
                                // Comment lines are joined with CRLF and nothing follows the last
                                // line, e.g. ["fix", "tests"] becomes "fix\r\ntests".
                                for (int c = 0; c < commentList.size(); c++) {
                                    sb.append(commentList.get(c));
                                    if (c != commentList.size() - 1) {
                                        sb.append("\r\n");
                                    }
                                }

                                RepositoryChangeSet repoChangeSet = null;

                                // If the driver knows the ID, then check if the it is in the database
                                // If the driver doesn't have the ID, then see if the database has a change set that matches
                                // based on the "isEquivalent" method
                                if (changeSet.getId() != null && changeSet.getId().length() > 0) {
                                    // With an ID, the match is by repository, change ID and the
                                    // build life's profile ID, so the same ID under another
                                    // profile gets a separate change set. Without an ID, a user
                                    // created just above is new, so the date search is skipped and
                                    // a new change set is made.
                                    repoChangeSet = RepositoryChangeSetFactory.getInstance()
                                        .restoreForRepositoryChangeIdAndProfileId(
                                            repository, changeSet.getId(), buildLife.getProfile().getId());
                                }
                                else if (!user.isNew()) {
                                    // If there are no ChangeIds because the driver doesn't support them
                                    // there is a potential for the same committer on one file committing a change
                                    // at the exact same time.
                                    // So we look for a change set that matches what we are looking for based on the
                                    // comparison.
                                    RepositoryChangeSet[] potentialMatches = 
                                        RepositoryChangeSetFactory.getInstance().restoreAllForRepositoryUserAndDate(
                                            user, changeSet.getDate());

                                    // We found a matching change set, set it to be used in the rest of the logic
                                    for (RepositoryChangeSet potentialMatche : potentialMatches) {
                                        // The first change set of this user at this exact date
                                        // that isEquivalent reports as matching is reused.
                                        if (potentialMatche.isEquivalent(changeSet)) {
                                            repoChangeSet = potentialMatche;
                                            break;
                                        }
                                    }
                                }
                                // On a new change set, the length of this array is stored as the
                                // files-changed count.
                                Change[] changes = changeSet.getChangeArray();
                                
                                // If the database doesn't have it, then create
                                if (repoChangeSet == null) {
                                    repoChangeSet = new RepositoryChangeSet();
                                    repoChangeSet.setChangeDate(changeSet.getDate());
                                    repoChangeSet.setChangeId(changeSet.getId());
                                    repoChangeSet.setComment(sb.toString());
                                    repoChangeSet.setRepository(repository);
                                    repoChangeSet.setRepositoryUser(user);
                                    repoChangeSet.setFilesChanged(changes.length);
                                    repoChangeSet.setModule(changeSet.getModule());
                                    repoChangeSet.setBranch(changeSet.getBranch());
                                    repoChangeSet.store();
                                    
                                    // One RepositoryChange is built per file change and linked to
                                    // the new change set with its path, type and revision.
                                    for (Change fileChange : changes) {
                                        RepositoryChange change = new RepositoryChange();
                                        change.setChangeSet(repoChangeSet);
                                        change.setChangePath(fileChange.getPath());
                                        change.setChangeType(fileChange.getType());
                                        change.setRevisionNumber(fileChange.getRevNum());
                                    }
                                    
                                    // Properties supplied by the driver are copied onto the change
                                    // set one name at a time.
                                    Properties changeSetProps = changeSet.getProperties();
                                    Enumeration<String> propNames = (Enumeration<String>) changeSetProps.propertyNames();
                                    while (propNames.hasMoreElements()) {
                                        String propName = propNames.nextElement();
                                        String propValue = changeSetProps.getProperty(propName);
                                        repoChangeSet.setProperty(propName, propValue);
                                    }
                                    
                                    // Runs only for newly created change sets, after all fields
                                    // and properties are set.
                                    postProcessRepositoryChangeSet(changeLogFileName, repoChangeSet);
                                }
                                
                                // add the repo change set to the buildlife
                                buildLife.addChangeSet(repoChangeSet);
                            }
                        }
                    }
                }
                catch (RuntimeException x) {
                    // Unchecked exceptions leave unchanged; checked ones are logged and wrapped
                    // with a fixed message.
                    throw x;
                }
                catch (Exception x) {
                    log.error("Error loading changelog information in the database", x);
                    throw new CommandException("Error loading changelog information in the database", x);
                }
                finally {
                    // The stream is closed whether parsing succeeded or not. A failed close is
                    // only logged, so it cannot replace an exception already thrown.
                    if (input != null) {
                        try {
                            input.close();
                        }
                        catch (IOException x) {
                            log.error("Unable to close input stream: " + x.getMessage(), x);
                        }
                    }
                }
            }
        }
    }


    /**
     * Override this to do additional processing on the new repository change set with access to 
     * the change set file.
     * 
     * @param changeSetXmlName
     * @param changeSet
     */
    protected void postProcessRepositoryChangeSet(String changeSetXmlName, RepositoryChangeSet changeSet) {
        // Nothing to do by default
    }
    
    /**
     * Passes user-to-date pairs to RepositoryUsersService with the source config of the job's
     * build profile; a null or empty map does nothing.
     */
    public void recordRepositoryUsers(Map<String, Date> user2date) {
        if (user2date != null && !user2date.isEmpty()) {
            RepositoryUsersService service = RepositoryUsersService.getInstance();
            SourceConfig<?> sourceConfig = getExecutor().getJobTrace().getBuildProfile().getSourceConfig();
            service.addUsers(sourceConfig, user2date);
        }
    }
 
    /**
     * Builds a file service client for the given endpoint from the lazily obtained factory, which
     * setFileServiceClientFactory can replace.
     */
    protected FileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        FileServiceClientFactory factory = getFileServiceClientFactory();
        return factory.newFileServiceClient(endpoint);
    }
    
    /**
     * @return Returns the serviceRegistry.
     */
    protected synchronized ServiceRegistry getServiceRegistry() {
        // Fetched from the global ServiceRegistry only when none was set. The method is
        // synchronized so concurrent callers share one instance.
        if (this.serviceRegistry == null) {
            this.serviceRegistry = ServiceRegistry.getInstance();
        }
        return this.serviceRegistry;
    }
    
    /**
     * @param serviceRegistry The serviceRegistry to set.
     */
    protected synchronized void setServiceRegistry(ServiceRegistry serviceRegistry) {
        // Setting this before first use replaces the global registry lookup.
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * @return Returns the fileServiceClientFactory.
     */
    protected synchronized FileServiceClientFactory getFileServiceClientFactory() {
        // Looked up once by name in the registry and cast; a factory set through the setter
        // beforehand skips the lookup.
        if (this.fileServiceClientFactory == null) {
            ServiceRegistry registry = this.getServiceRegistry();

            String name = "FileServiceClientFactory";
            this.fileServiceClientFactory = (FileServiceClientFactory) registry.getService(name);
        }
        return this.fileServiceClientFactory;
    }
    
    /**
     * @param fileServiceClientFactory The fileServiceClientFactory to set.
     */
    protected synchronized void setFileServiceClientFactory(FileServiceClientFactory fileServiceClientFactory) {
        // Replaces the factory that newFileServiceClient uses from then on.
        this.fileServiceClientFactory = fileServiceClientFactory;
    }
}
