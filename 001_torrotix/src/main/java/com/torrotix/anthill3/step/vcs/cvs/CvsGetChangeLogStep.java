package com.torrotix.anthill3.step.vcs.cvs;

import com.torrotix.anthill3.command.vcs.cvsdriver.CvsCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsRepository;
import com.torrotix.anthill3.domain.source.cvs.CvsGetChangelogStepConfig;
import com.torrotix.anthill3.domain.source.cvs.CvsSourceConfig;
import com.torrotix.anthill3.runtime.paths.ChangeLogPathHelper;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.anthill3.step.vcs.GetChangeLogStep;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.CompoundPath;
import com.torrotix.command.path.Path;
import com.torrotix.vcsdriver3.ChangeLogSummary;
import com.torrotix.vcsdriver3.cvsdriver.CvsGetChangelogCommand;
import com.torrotix.vcsdriver3.cvsdriver.CvsLoginCommand;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes one change log XML file per CVS module and tags each resulting change set with its module
 * name. The generated XML carries no module name itself.
 */
public class CvsGetChangeLogStep extends GetChangeLogStep {
    
    /** Default serial version UID */
    private static final long serialVersionUID = 7849675620843928135L;
    /** 
     * xml file name, module name map. 
     * We need to keep track of the module name for each generated change log xml
     * because the generated xml from the command does not contain the module name 
     * info
     */
    private Map<String, String> changeSetXml2ModuleName = new HashMap<String, String>();
    
    //**************************************************************************
    // Init
    //**************************************************************************
    /**
     * Constructor
     * 
     */
    public CvsGetChangeLogStep(CvsGetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }
    
    /**
     * @param jobTrace
     * 
     * @return CvsSourceConfig
     */
    public CvsSourceConfig getCvsSourceConfig(JobTrace jobTrace) {
        return (CvsSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
    }
    
    
    //**************************************************************************
    // Implementing Command
    //**************************************************************************  
    /**
     * Execute this command.
     * 
     * @param startDate
     * 
     * @throws CommandException on errors during execution
     */
    @Override
    public void perform0(Date startDate) 
    throws CommandException {
        CvsGetChangelogStepConfig cvsStepConfig = (CvsGetChangelogStepConfig) stepConfig;
        final Session session = getExecutor().getSession();
        final Path workDirPath = WorkDirPath.getPath();
        final JobTrace jobTrace = getExecutor().getJobTrace();
        
        // get end date
        Date endDate = WorkspaceDate.getDate();
        
        String changelogPathStr = 
            ChangeLogPathHelper.getInstance().getAgentChangeLogDirPath(jobTrace);

        Path changelogPath = PathBuilder.buildPath(changelogPathStr);
        
       // Build the commands
        CvsCommandBuilder commandBuilder = CvsCommandBuilder.getInstance();
        
        CvsSourceConfig sourceConfig = getCvsSourceConfig(jobTrace);
        
        CvsRepository cvsRepo = sourceConfig.getRepository();
        
        // Login runs only for CVSNT repositories that neither inline the password nor use an
        // ":ext:" root. All other repositories go straight to the change-log commands.
        if (cvsRepo.getIsCVSNT() 
                && !cvsRepo.getIsInliningPassword() 
                && cvsRepo.getCvsRoot().indexOf(":ext:") < 0) {
            
            CvsLoginCommand loginCommand = 
                commandBuilder.buildCVSLoginCommand(sourceConfig, jobTrace);
            getExecutor().execute(loginCommand, "login", getAgent());
        }
 
        CvsModule[] moduleArray = getCvsSourceConfig(jobTrace).getModuleArray();
        
        // loop through module array and run the command against each module
        for (int i =0; i < moduleArray.length; i++) {
            CvsModule module = moduleArray[i];
            // File names follow module position: the module at index 2 writes "change-log-2.xml".
            // Reordering modules changes which file maps to which module.
            String changeLogFileName = "change-log-" + String.valueOf(i) + ".xml";
            Path changeLogPath = new CompoundPath(changelogPath, changeLogFileName, false);
            
            // keep track of the module name
            setModuleName(changeLogFileName, module.getModule());

            CvsGetChangelogCommand command =
                commandBuilder.buildCVSGetChangelogCommand(
                    sourceConfig,
                    module,
                    startDate, 
                    endDate,
                    changeLogPath,
                    getJob().getJobTrace(),
                    workDirPath,
                    cvsStepConfig.getCommandOptions());

            // Run the command
            String cmdName = "get-changelog-" + i;
            // The index suffix gives each module's run its own command name: "get-changelog-0",
            // "get-changelog-1", and so on.
            ChangeLogSummary summary = (ChangeLogSummary) getExecutor().execute(command, cmdName, getAgent());
            // The session key is the CvsModule object itself, not its name.
            session.addKeyValue(moduleArray[i], summary);
            
            // record the users for the notification
            recordRepositoryUsers(summary.getUser2DateMap());
        }
    }
    
    /**
     * post process the repository change set.
     *
     * @param changeSetXmlName
     * @param changeSet
     */
    @Override
    protected void postProcessRepositoryChangeSet(String changeSetXmlName, RepositoryChangeSet changeSet) {
        // Base processing runs first. The module is then set only when a non-empty name was
        // recorded for this file; otherwise the change set keeps what the base left.
        super.postProcessRepositoryChangeSet(changeSetXmlName, changeSet);
        String module = getModuleName(changeSetXmlName);
        if (StringUtils.isNotEmpty(module)) {
            changeSet.setModule(module);
        }
    }

    /**
     * set the module name based on the xml file name which contains the change log
     * 
     * @param changeSetXmlName
     * @param moduleName
     */
    protected void setModuleName(String changeSetXmlName, String moduleName) {
        // A second call with the same file name replaces the earlier module name.
        changeSetXml2ModuleName.put(changeSetXmlName, moduleName);
    }
    
    /**
     * get the module name based on the xml file name which contains the change log
     * 
     * @param changeSetXmlName
     */
    protected String getModuleName(String changeSetXmlName) {
        // Returns null for a file name that was never recorded.
        return changeSetXml2ModuleName.get(changeSetXmlName);
    }
}
