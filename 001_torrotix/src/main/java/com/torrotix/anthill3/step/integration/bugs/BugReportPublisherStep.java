package com.torrotix.anthill3.step.integration.bugs;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.integration.issues.IssueFactory;
import com.torrotix.anthill3.domain.integration.issues.IssueTracker;
import com.torrotix.anthill3.domain.integration.issues.IssueTrackerFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetBuildLifeView;
import com.torrotix.anthill3.runtime.scripting.helpers.ChangeSetHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.PathHelper;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.bugdriver3.MultipleBugOperation;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.devilfish.services.var.VarService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * Base class for querying issue tracking server(s) for details on issues.
 * 
 */
public abstract class BugReportPublisherStep<T extends BugReportIntegration>
    extends BugServerIntegrationStep {
    
    /** Logging */
    private static final Logger log = Logger.getLogger(BugReportPublisherStep.class.getName());
    
    /**
     * Typed as T so subclasses read their own integration settings without casts.
     */
    protected final T integration;
    
    /**
     * CTOR
     * 
     * @param  integration  integration to use to get proper settings.
     */
    public BugReportPublisherStep(T integration) {
        this.integration = integration;
    }
    
    /**
     * Get Input stream for template from the subclass which uses it.
     * 
     * @return a template input stream; never null
     */
    protected abstract InputStream getTemplateStream();
    
    /**
     * Get the ID of the issue
     * 
     * @param bugObject the object to get the id from. Returned by the command.
     * @return the id of the bug; never null 
     */
    protected abstract String getBugId(Object bugObject);
    
    /**
     * Set up an issue with command-specific data, like status.
     * 
     * @param issue the issue (in case you need the key)
     * @param bugObject the bug object to get state from
     */
    protected abstract void populateIssue(Issue issue, Object bugObject);
    
    
    /**
     * Get integration.
     * 
     * @return  integration.
     */
    protected T getIntegration() {
        return integration;
    }
    

    
    /**
     * Performs this step.
     * 
     * @throws  CommandException  if problem occurs during execution.
     */
    @SuppressWarnings({ "unchecked", "static-access" })
    public void perform() throws CommandException {
        // All failures are logged and leave as CommandException; other Throwables are wrapped with
        // message and cause.
        try {
            Job job = getJob();
            
            // get the previous buildlife and current buildlife
            BuildLife buildLife = BuildLifeLookup.getCurrent();
            // Null when there is no previous build life; dependency change logs are then not
            // gathered even if enabled.
            BuildLife since = buildLife.getPrevBuildLife();
            
            validateReadyForExecution();
            
            BugServer bugServer = getBugServer();
    
            String serverUrl = ParameterResolver.resolve(bugServer.getServerUrl());
            String username = ParameterResolver.resolve(bugServer.getUsername());
            String password = ParameterResolver.resolve(bugServer.getPassword());
    
            // if there was no password, try to get one using passwordScript.
            if (bugServer.getPasswordScript() != null
                && (password == null || password.length() == 0)) {
    
                password = ParameterResolver.resolve(bugServer.getPasswordScript());
            }
            
            // IDs from all change sets, with repeats dropped, so each issue is requested once in a
            // single command.
            Set<String> issueIdSet = new HashSet<String>();

            // a map of bug ids to their changesets
            HashMap<String, List<RepositoryChangeSet>> issueIdToChangeSetListMap = new 
            	HashMap<String, List<RepositoryChangeSet>>();
            
            // Both stay null if the job is already aborted here, which skips the query and the
            // report.
            IssueTracker issueTracker = null;
            
            Object[] bugs = null;
    
            if (!job.isAborted()) {
                issueTracker =
                    IssueTrackerFactory.getInstance().restoreForName(bugServer.getIssueTrackerName());
                
                if (issueTracker == null) {
                    issueTracker = new IssueTracker();
                    issueTracker.setName(bugServer.getIssueTrackerName());
        
                    issueTracker.store();
                }
                
                RepositoryChangeSet[] changeSets = null;
                
    			// Dependency change sets are gathered only when enabled and a previous build life
    			// exists.
    			if (integration.isIncludeDependencyChangeLogs() && since != null) {
    				
    				// get all changeset views for this buildlife and all the
    				// dependencies
					ChangeSetBuildLifeView[] views = 
						ChangeSetHelper.getChangeSetViewArrayWithDependencies(buildLife, since);

					// convert the changeset views to changesets
					changeSets = new RepositoryChangeSet[views.length];
					// Each view is unwrapped to its change set, keeping the views' order.
					for (int v = 0; v < views.length; v++) {
						changeSets[v] = views[v].getChangeSet();
					}
				}
				else {
					// get all changesets for this buildlife
					changeSets = ChangeSetHelper.getChangeSetArray();
				}
				

                log.debug("Found " + changeSets.length + " change sets");
				
        		if (changeSets.length == 0) {
        			log.warn("No change sets found, either there were no changes or a GetChangeLogStep was not run.");
        			
        		}
        		else {
                    // Abort is checked before each change set; an abort midway stops collecting
                    // and the later abort check skips the query.
                    for (int c = 0; c < changeSets.length  && !job.isAborted(); c++) {
                        RepositoryChangeSet changeSet = changeSets[c];

                        String comment = changeSet.getComment();
    	
                        // use the change set property to derive any matching id's
                        String propertyName = integration.getChangeSetPropertyName();
    	
                        if (propertyName != null) {
                            // The map is passed here and is later read per issue ID to attach
                            // change sets to the stored issue.
                            String issueKeys[] = findIssueKeysUsingProperty(changeSet, propertyName, 
                            		issueIdToChangeSetListMap);
                            
                            if (issueKeys == null || issueKeys.length == 0) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Did not find issue IDs for property " + propertyName);
                                }
                            }
                            else {
                                Collections.addAll(issueIdSet, issueKeys);
                            }
                        }
    	
                        // use the pattern and the change set comment to derive any matching id's
                        String issueIdPattern = integration.getIssueIdPattern();
                        if (issueIdPattern != null) {
                            Pattern pattern = Pattern.compile(issueIdPattern);
                            String[] issueKeys =
                                    findIssueKeysUsingComment(changeSet, pattern, issueIdToChangeSetListMap);
    
                            if (issueKeys == null || issueKeys.length == 0) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Did not find " + issueIdPattern + " in " + comment);
                                }
                            }
                            else {
                                Collections.addAll(issueIdSet, issueKeys);
                            }
                        }
                    }
        		}
                log.info(issueIdSet.size() + " issues found");
            }

			
			// Nothing is queried when no IDs were found; bugs then stays null and no report is
			// written.
			if(!job.isAborted() && issueIdSet.size() > 0) {
				
				command = createCommand();
				command.setServerUrl(new VString(serverUrl));
				command.setUserName(new VString(username));
				command.setPassword(new VString(password));
				
				// One command carries every issue ID, so it must accept many IDs.
				if (command instanceof MultipleBugOperation == false) {
					log.error("Command must implement the MultipleBugOperation interface");
					throw new IllegalStateException("Illegal Command Heirarchy");
				}
				
				
				Iterator<String> itr = issueIdSet.iterator();
				while(itr.hasNext()) {
					
					String issueId = itr.next();
					MultipleBugOperation operation = (MultipleBugOperation) command;
					operation.addBugId(issueId);
				}
				
				//The Command implemented by a Base class should be a class for a command that
				//can give an array of retrieved Objects
				if (command instanceof Command) {
					
					Command cmd = (Command) command;

					if (bugServer.isRunServerSide()) {
						// The result is taken as an array of tracker-specific bug objects, read
						// through getBugId and populateIssue.
						bugs = (Object[]) getExecutor().execute(cmd, "Get Issue Details");
					}
					else {
						bugs = (Object[]) getExecutor().execute(cmd, "Get Issue Details", getAgent());
					}

                    for (int b = 0; b < bugs.length; b++) {
                        // The map lookup needs the ID from getBugId to equal the found key
                        // exactly; otherwise it yields null and no change sets are attached.
                        String issueId = getBugId(bugs[b]);
                        createOrUpdateIssue(issueTracker, issueId, bugs[b], issueIdToChangeSetListMap.get(issueId));
                    }

				}
				else {
					throw new IllegalStateException("Received a command that does not implement Command: " + command.getClass().getName());
				}
			}
			
	        //Publish the retrieved bugs as an HTML report rendered with velocity
            if (!job.isAborted() && bugs != null && bugs.length > 0) {
				
				VarService vs = VarService.getInstance();
                	            
	            // Defaults to the integration's safe name; a configured name is resolved and made
	            // safe before it becomes part of the publish path.
	            String reportName = integration.getSafeName();
	            if (integration.getReportName() != null) {
	            	reportName = PathHelper.makeSafe(ParameterResolver.resolve(integration.getReportName()));
	            }
	        
	            String publishPathStr = PublishPathHelper.getInstance().getPublishPath(job.getJobTrace(), reportName);
	            String artifactsPathStr = vs.resolve(publishPathStr);
	            
	    		File reportFile = new File(artifactsPathStr, "bugs.html");

                // Missing parent directories are created; if that fails, the IOException is
                // wrapped into a CommandException below.
                if (reportFile.getParentFile().exists() == false && !reportFile.getParentFile().mkdirs()){
                    throw new IOException("Unable to create non-existent parent directories for file '" + reportFile.getPath() + "'.");
                }
	    		
	    		// Opened before the template is read, so the finally closes it even if reading or
	    		// rendering fails.
	    		FileWriter writer = new FileWriter(reportFile);
	    		try {
	
					String newline = java.lang.System.getProperty("line.separator");
					StringBuilder template = new StringBuilder();
					BufferedReader br = new BufferedReader(new InputStreamReader(
                            getTemplateStream()));
					try {
						String line = br.readLine();
						while (line != null) {
							// Each line is prefixed with the platform separator, so lines "a" and
							// "b" become "\na\nb" on Unix-like systems: a leading newline and no
							// trailing one.
							template.append(newline + line);
							line = br.readLine();
						}
					}
					finally {
						if (br != null) {
							try {
								br.close();
							}
							catch (IOException e) {
								log.warn("Unable to close input stream: "
										+ e.getMessage(), e);
							}
						}

					}
					//Velocity the bug array into the template
					VelocityEngine velocity = new VelocityEngine();
					//configure velocity with no macro library and log through log4j
					velocity.setProperty("velocimacro.library", "");
					// A new engine for each run, with an empty macro library and log4j logging.
					velocity.setProperty("runtime.log.logsystem.class","org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
					velocity.init();
					
					Context context = new VelocityContext();
					
					String serverBaseUrl = serverUrl;
					if (!(serverUrl == null) && !serverUrl.startsWith("http")) {
						serverBaseUrl = "http://" + serverUrl;
					}

					context.put("bugArray", bugs);
					context.put("serverUrl", serverBaseUrl);
					context.put("anthillUrl", ServerSettingsFactory.getInstance().restore().getExternalUrl());
					context.put("buildLife", BuildLifeLookup.getCurrent());
					// 12-hour clock with AM/PM and zone offset, in the default locale and time
					// zone.
					context.put("date", new SimpleDateFormat("MM/dd/yyyy hh:mm a Z").format(new Date()));
					
					log.trace("about to eval" + bugs.length + " bugs in report");
	
					// The log tag is empty, so Velocity messages for this evaluation carry no
					// template name.
					velocity.evaluate(context, writer, "", template.toString());
					writer.flush();
	
	    		}
	    		finally {
	    			writer.close();
				}
			}
        } 
        catch (CommandException e) {
            log.error(e.getMessage(), e);
            // pass along back to the job
            throw e;
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            // probably a runtime exception... so wrap it in a command exception
            throw new CommandException(t.getMessage(), t);
        }
    }
    
    /**
     * Validate the settings on this step.
     * 
     * @throws  CommandException  if problem occurs during execution 
     * @throws  PersistenceException  if problem occurs during execution
     */
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        String patternString = integration.getIssueIdPattern();
        String changeSetPropertyName = integration.getChangeSetPropertyName();
        
        if (patternString != null) {
            try {
                Pattern.compile(patternString);
            }
            catch (PatternSyntaxException pse) {
                throw new CommandException("Issue ID pattern is not a valid regular expression: " + pse.getMessage());
            }
        }
        
        if (patternString == null && changeSetPropertyName == null) {
            throw new CommandException("No configuration is set to retrieve issue IDs for this step.");
        }
        
        super.validateReadyForExecution();
    }
    
    /**
     * Update issue information from the bug
     * 
     * @param issueTracker the issue tracker to use
     * @param issueId the id of the issue
     * @param bug the bug object to get state from
     * @param issueChangeSetList the list of change sets that exist for this issue
     * @return the created or updated Issue object.
     * @throws PersistenceException
     */
    protected Issue createOrUpdateIssue(IssueTracker issueTracker, String issueId, Object bug, 
            List<RepositoryChangeSet> issueChangeSetList) throws PersistenceException {
        // Find the issue
        Issue issue = IssueFactory.getInstance().
                restoreForIssueTrackerAndIssueId(issueTracker, issueId);
    
        // If the issue doesn't exist
        if (issue == null) {
            // Create a new one
            issue = new Issue();
            // Only a newly created issue is stored here, before its fields are filled in below.
            issue.setIssueTracker(issueTracker);
            issue.setIssueId(issueId);
            
            // Save new issue
            issue.store();
        }
    
            // Runs for new and existing issues alike, so subclass fields such as status follow the
            // latest query.
            populateIssue(issue, bug);
    
            issue.setLastDate(new Date());
    
            // Resolve the URL from the issue tracker URL pattern.
            String issueUrl =  getIssueUrl(issueTracker, issueId);
    
            issue.setIssueUrl(issueUrl);
    
            // A null or empty list leaves the issue's change sets unchanged.
            if (issueChangeSetList != null && !issueChangeSetList.isEmpty()) {
                // add the associated changesets to the issue.
                for (int c = 0; c < issueChangeSetList.size(); c++) {
                    RepositoryChangeSet issueChangeSet = issueChangeSetList.get(c);
                    issue.addChangeSet(issueChangeSet);
                }
            }
        
        return issue;
    }
    
    /**
     * Get the issue's url from the tracker's url format string. The format
     * string may have ${issueId} in it, which will be replaced with the
     * corresponding issue ID.
     * 
     * @param issueTracker the tracker to use the format from
     * @param issueId the id of the issue to get the URL for
     * @return a resolved URL; not safe to use as a key since it may have values
     *         replaced from the tracker fields and the issueId.
     * @throws PersistenceException 
     */
	protected String getIssueUrl(IssueTracker issueTracker,
			String issueId) throws PersistenceException {
		// Resolve the URL from the issue tracker URL pattern.
		String issueUrl = issueTracker.getServerIssueUrl();
		
		// Every ${issueId} is replaced, but only when both the ID and the format are non-empty;
		// format ".../browse/${issueId}" with ID "ABC-12" gives ".../browse/ABC-12".
		if (!StringUtils.isEmpty(issueId) && !StringUtils.isEmpty(issueUrl)) {
			issueUrl = issueUrl.replace("${issueId}", issueId);
		}
		// The whole string, ID included, then goes through resolve.
		issueUrl = resolve(issueUrl);
		
		return issueUrl;
	}

	
}
