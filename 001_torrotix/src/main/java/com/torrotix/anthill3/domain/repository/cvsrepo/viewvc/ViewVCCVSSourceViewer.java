/*
 * Builds browser URLs into a ViewVC web front end for CVS-backed repositories. Every link method
 * first looks up the configured ViewVC server through getViewVcServer, which gives null when
 * restoring it fails. It then trims slashes from the server URL, the repository name and the path
 * pieces and joins them with "/". Both kinds of change input, a persisted RepositoryChange or a
 * dashboard ChangeSet/Change pair, go through the private getChangeLink, which adds the view,
 * revision and pathrev query parameters. Module and tag links go through getViewVCRepoURL, which
 * handles only CvsRepository instances and rejects URLs that ParameterResolver reports as
 * parameterized.
 */
package com.torrotix.anthill3.domain.repository.cvsrepo.viewvc;

import com.torrotix.anthill3.dashboard.changes.Change;
import com.torrotix.anthill3.dashboard.changes.ChangeSet;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsRepository;
import com.torrotix.anthill3.domain.singleton.sourceviewer.viewvc.ViewVCServer;
import com.torrotix.anthill3.domain.singleton.sourceviewer.viewvc.ViewVCServerFactory;
import com.torrotix.anthill3.domain.sourceviewer.AbstractSourceViewer;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
* For generating URL's for a ViewVC installation running against a CVS repository.
*/

public class ViewVCCVSSourceViewer extends AbstractSourceViewer {
    /**
     * Used only when the ViewVC server cannot be restored; the warning replaces the exception,
     * which is not passed on.
     */
    private final static Logger log = Logger.getLogger(ViewVCCVSSourceViewer.class);
    
    public ViewVCCVSSourceViewer() {
    }

    public boolean hasRevisions() {
        return false;
    }
    
    /**
     * Neither change-set form gets a link; callers receive null and must handle it.
     */
    public String getChangeSetLink(RepositoryChangeSet changeSet) {
        return null;
    }
    
    public String getChangeSetLink(ChangeSet changeSet) {
        return null;
    }
    
    /**
     * The change set's repository must be a CvsRepository, since the cast below throws
     * ClassCastException for any other type.
     */
    public String getChangeLink(RepositoryChange change) {
        RepositoryChangeSet changeSet = change.getChangeSet();
        Repository repository = changeSet.getRepository();
        String repoName = ((CvsRepository) repository).getRepoName();
        String module = changeSet.getModule();
        String changePath = change.getChangePath();
        String revision = change.getRevisionNumber();
        String branch = changeSet.getBranch();
        return getChangeLink(repoName, module, changePath, revision, branch);
    }

    public String getChangeLink(ChangeSet changeSet, Change change) {
        String module = changeSet.getModule();
        String changePath = change.getPath();
        String revision = change.getRevisionNumber();
        String branch = changeSet.getBranch();
        // The repository name comes from the change set's "repo.name" property. When that property
        // is absent the name is null, and StringUtils.join writes it as an empty segment.
        String repoName = changeSet.getProperties().getProperty("repo.name");
        return getChangeLink(repoName, module, changePath, revision, branch);
    }

    public String getRepositoryLink(Repository repo) {
        // CvsRepository instances use their CVS repository name; any other repository falls back
        // to its generic name.
        return getRepositoryLink(repo instanceof CvsRepository ? ((CvsRepository) repo).getRepoName() : repo.getName());
    }

    /**
     * Gives null when the repository is not CVS, no server is configured, or the joined URL is
     * still parameterized.
     */
    public String getModuleLink(Repository repository, String module) {
        String repoURL = getViewVCRepoURL(repository, module);
        return repoURL;
    }
    
    /**
     * Module revision links are not supported.
     */
    public String getModuleRevisionLink(Repository repository, String module, String revision) {
        return null;
    }

    public String getRepositoryLink(String repoName) {
        String result = null;
        if(StringUtils.isNotEmpty(repoName)) {
            ViewVCServer server = getViewVcServer();
            if (server != null) {
                List<String> urlParts = new ArrayList<String>(3);
                urlParts.add(StringUtils.stripEnd(server.getServerUrl(), "/"));
                urlParts.add(StringUtils.strip(repoName, "/"));
                result = StringUtils.join(urlParts, '/');
            }
        }
        return result;
    }

    public String getTagLink(Repository repository, String module, String tag) {
        String baseUrl = getViewVCRepoURL(repository, module);
        if (baseUrl != null) {
            return baseUrl + "?pathrev=" + tag;
        }
        else {
            return null;
        }
       
    }

    private String getChangeLink(String repoName, String module, String changePath, String revision, String branch) {
        String result = null;
        
        ViewVCServer server = getViewVcServer();
        if (server != null) {
            List<String> urlParts = new ArrayList<String>(3);
            urlParts.add(StringUtils.stripEnd(server.getServerUrl(), "/"));
            urlParts.add(StringUtils.strip(repoName, "/"));
            // The module is trimmed of whitespace only, so any slashes inside it stay in the URL.
            urlParts.add(StringUtils.strip(module));
            urlParts.add(StringUtils.strip(changePath, "/"));
            result = StringUtils.join(urlParts, "/");
            // view=markup is always the first parameter, so the optional parameters that follow
            // can always start with "&".
            result += "?view=markup";
            if(StringUtils.isNotEmpty(revision)) {
                result += "&revision=" + revision;
            }
            if(StringUtils.isNotEmpty(branch)) {
                result += "&pathrev=" + branch;
            }
        }
        
        return result;
    }

    /**
     * Each varargs path piece becomes one URL segment after its leading and trailing slashes are
     * stripped.
     */
    private String getViewVCRepoURL(Repository repository, String... path) {
        String result = null;
        
        if((repository != null) && (repository instanceof CvsRepository)) {
            CvsRepository cvsRepo = (CvsRepository) repository;
            String repoName = cvsRepo.getRepoName();
            
            ViewVCServer server = getViewVcServer();
            if(server != null) {
                List<String> urlParts = new ArrayList<String>(3);
                String viewVCPath = server.getServerUrl();
                urlParts.add(StringUtils.stripEnd(viewVCPath, "/"));
                urlParts.add(StringUtils.strip(repoName, "/"));
                for (String pathPart : path) {
                    urlParts.add(StringUtils.strip(pathPart, "/"));
                }
                while (urlParts.remove("") || urlParts.remove(null)) {
                    // Removing all "" and null values just in case there
                    // are some left over. In the case where individual
                    // path elements were stripped of leading and trailing
                    // "/" chars, they may now be an empty string. The
                    // loop repeats while at least one element was empty
                    // or null, since ArrayList.remove() only returns true
                    // when an element was removed.
                }
                String rootUrl = StringUtils.join(urlParts, "/");
                // A URL that still contains parameter placeholders is dropped, and the method
                // returns null rather than a link that cannot resolve.
                if(!ParameterResolver.isParameterized(rootUrl)) {
                    result = rootUrl;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Turns a PersistenceException into a null result; every caller checks for null and then
     * returns a null link.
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
