/*
 * Builds ViewVC web links for Subversion repositories, revisions, changed files, modules and tags.
 * Each public method pulls a repository name, revision and path from its argument and passes them
 * to one of three private builders, which join them under the configured ViewVC server URL. The
 * server is restored from persistence on every call, so a new server setting takes effect at once.
 * Any link whose parts cannot be formed comes back as null: no server, an empty server URL, a
 * parameterized URL, or an unusable repository.
 */
package com.torrotix.anthill3.domain.repository.svnrepository.viewvc;

import com.torrotix.anthill3.dashboard.changes.Change;
import com.torrotix.anthill3.dashboard.changes.ChangeSet;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnRepository;
import com.torrotix.anthill3.domain.singleton.sourceviewer.viewvc.ViewVCServer;
import com.torrotix.anthill3.domain.singleton.sourceviewer.viewvc.ViewVCServerFactory;
import com.torrotix.anthill3.domain.sourceviewer.AbstractSourceViewer;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ViewVCSvnSourceViewer extends AbstractSourceViewer {
    private static final Logger log = Logger.getLogger(ViewVCSvnSourceViewer.class);
    
    @Override
    public boolean hasRevisions() {
        return true;
    }
    
    @Override
    public String getChangeSetLink(RepositoryChangeSet changeSet) {
        String repoName = changeSet.getModule();
        String revision = changeSet.getChangeId();
        
        if (StringUtils.isEmpty(repoName)) {
            SvnRepository repo = (SvnRepository)changeSet.getRepository();
            repoName = StringUtils.stripEnd(repo.getSvnRoot(), "/").replaceFirst(".*/", "");
        }
        
        return getChangeSetLink(repoName, revision);
    }
    
    @Override
    public String getChangeSetLink(ChangeSet changeSet) {
        String repoName = changeSet.getModule();
        String revision = changeSet.getId();

        return getChangeSetLink(repoName, revision);
    }
    
    @Override
    public String getChangeLink(RepositoryChange change) {
        RepositoryChangeSet changeSet = change.getChangeSet();
        String repoName = changeSet.getModule();
        String revision = changeSet.getChangeId();
        String changePath = change.getChangePath();

        return getChangeLink(repoName, changePath, revision);
    }
    
    @Override
    public String getChangeLink(ChangeSet changeSet, Change change) {
        String repoName = changeSet.getModule();
        // The revision comes from the individual change rather than from the change set, unlike
        // the RepositoryChange overload.
        String revision = change.getRevisionNumber();
        String changePath = change.getPath();
        
        return getChangeLink(repoName, changePath, revision);
    }
    
    @Override
    public String getRepositoryLink(Repository repo) {
        // Casting null succeeds in Java, so a null repo reaches the check below and yields null. A
        // repository that is not an SvnRepository throws ClassCastException here, before any check
        // runs.
        SvnRepository svnRepo = (SvnRepository)repo;
        String result;
        if (repo != null && svnRepo.getIsRepo()) {
            // No path parts are passed, so the link is just the server URL plus the repository
            // name.
            result = getViewVCRepoURL(repo);
        }
        else {
            result = null;
        }
        return result;
    }
    
    @Override
    public String getRepositoryLink(String repoUrl) {
        String result = null;
        
        String rootUrl = StringUtils.stripEnd(repoUrl, "/");
        
        // Parameterized URLs are skipped because their repository name is not known until
        // parameters are resolved.
        if (StringUtils.isNotEmpty(rootUrl) && !ParameterResolver.isParameterized(rootUrl)) {
            String repoName = rootUrl.replaceFirst(".+/", "");
            
            ViewVCServer server = getViewVcServer();
            if (server != null) {
                String viewVCBaseUrl = StringUtils.stripEnd(server.getServerUrl(), "/");
                result = viewVCBaseUrl + "/" + repoName;
            }
        }
        
        return result;
    }
    
    @Override
    public String getModuleLink(Repository repository, String module) {
        String result = getViewVCRepoURL(repository, module);
        
        return result;
    }
    
    @Override
    public String getModuleRevisionLink(Repository repository, String module, String revision) {
        String result = getViewVCRepoURL(repository, module);

        // The pathrev query pins the module view to a revision. It is only appended when a base
        // URL could be built.
        return result == null ? null : result + "?pathrev=" + revision;
    }
    
    @Override
    public String getTagLink(Repository repository, String module, String tag) {
        String result = getViewVCRepoURL(repository, module, tag);
        
        return result;
    }
    
    private String getChangeSetLink(String repoName, String revision) {
        String result;
        
        ViewVCServer server = getViewVcServer();
        if (server != null) {
            String baseUrl = StringUtils.stripEnd(server.getServerUrl(), "/");
            if (StringUtils.isNotEmpty(baseUrl)) {
                result = StringUtils.join(new String[] {baseUrl, repoName}, '/');
                result += "?view=rev&revision=" + revision;
            }
            else {
                result = null;
            }
        }
        else {
            result = null;
        }

        return result;
    }
    
    private String getChangeLink(String repoName, String changePath, String revision) {
        String result;
        
        ViewVCServer server = getViewVcServer();
        if (server != null) {
            String baseUrl = StringUtils.stripEnd(server.getServerUrl(), "/");
            if (StringUtils.isNotEmpty(baseUrl)) {
                // The change path is stripped of slashes at both ends so the join never doubles
                // them. For example, "/trunk/a.txt" in "proj" at revision 42 gives
                // ".../proj/trunk/a.txt?view=markup&pathrev=42".
                result = StringUtils.join(new String[] {baseUrl, repoName, StringUtils.strip(changePath, "/")}, '/');
                result += "?view=markup&pathrev=" + revision;
            }
            else {
                result = null;
            }
        }
        else {
            result = null;
        }
        
        return result;
    }
    
    /**
     * Builds server URL, then the repository name (only when the repository is flagged as a repo),
     * then each path part. Parts that end up empty or null are dropped, so a blank module or tag
     * adds no empty segment.
     */
    private String getViewVCRepoURL(Repository repository, String... path) {
        String result = null;
        if (repository != null && repository instanceof SvnRepository) {
            SvnRepository svnRepo = (SvnRepository)repository;
            
            // server.getServerUrl()/<repo-name>/<repo-rel-mod-path>
            ViewVCServer server = getViewVcServer();
            if (server != null) {
                List<String> urlParts = new ArrayList<String>(3);
                urlParts.add(StringUtils.stripEnd(server.getServerUrl(), "/")); // add the ViewVC path
                
                if (svnRepo.getIsRepo()) {
                    String repoUrl = StringUtils.stripEnd(svnRepo.getSvnRoot(), "/");
                    String repoName = repoUrl.replaceFirst(".*/", ""); // get the <repo-name>
                    urlParts.add(repoName); // add the repo name
                }
                
                for (String pathPart : path) {
                    urlParts.add(StringUtils.strip(pathPart, "/")); // add in the module path
                }
                
                // Each remove call drops one match and returns true. The loop ends only when
                // neither an empty string nor a null remains.
                while (urlParts.remove("") || urlParts.remove(null)) { // to remove the empty strings and nulls without using indexes
                    // so keep removing them until there are none left
                }

                String rootUrl = StringUtils.join(urlParts, "/");
                
                // A URL that still contains unresolved parameters would not be a working link, so
                // null is returned instead.
                if (!ParameterResolver.isParameterized(rootUrl)) {
                    result = rootUrl;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns null, with a warning logged, when restoring the server fails. Callers treat null as
     * "no link".
     */
    private ViewVCServer getViewVcServer() {
        ViewVCServer server = null;
        try {
            server = ViewVCServerFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            log.warn("No ViewVC Server Configured", e);
        }
        return server;
    }
}
