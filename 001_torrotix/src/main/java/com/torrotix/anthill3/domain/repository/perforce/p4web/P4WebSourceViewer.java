package com.torrotix.anthill3.domain.repository.perforce.p4web;

import com.torrotix.anthill3.dashboard.changes.Change;
import com.torrotix.anthill3.dashboard.changes.ChangeSet;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.singleton.sourceviewer.p4web.P4WebServer;
import com.torrotix.anthill3.domain.singleton.sourceviewer.p4web.P4WebServerFactory;
import com.torrotix.anthill3.domain.sourceviewer.AbstractSourceViewer;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds P4Web links from the configured P4Web server. The change set's module is used as the
 * Perforce clientspec. Repository and tag links are not supported and return null.
 */
public class P4WebSourceViewer extends AbstractSourceViewer {
    private static final Logger log = Logger.getLogger(P4WebSourceViewer.class);

    @Override
    public boolean hasRevisions() {
        return true;
    }

    @Override
    public String getChangeSetLink(RepositoryChangeSet changeSet) {
        // The change set id is used as the revision, so the link shows the clientspec at that
        // change.
        String clientspec = changeSet.getModule();
        String revision = changeSet.getChangeId();

        return getClientSpecURL(clientspec, revision);
    }

    @Override
    public String getChangeSetLink(ChangeSet changeSet) {
        String clientspec = changeSet.getModule();
        String revision = changeSet.getId();

        return getClientSpecURL(clientspec, revision);
    }

    @Override
    public String getChangeLink(ChangeSet changeSet, Change change) {
        String clientSpec = changeSet.getModule();
        String revision = change.getRevisionNumber();
        String changePath = change.getPath();

        return getChangeLink(clientSpec, revision, changePath);
    }

    @Override
    public String getChangeLink(RepositoryChange change) {
        RepositoryChangeSet changeSet = change.getChangeSet();
        String clientspec = changeSet.getModule();
        String revision = changeSet.getChangeId();
        String path = change.getChangePath();

        return getChangeLink(clientspec, revision, path);
    }

    @Override
    public String getModuleLink(Repository repository, String module) {
        // Passing a null revision makes getClientSpecURL build the tip-of-clientspec form.
        return getClientSpecURL(module, null);
    }

    @Override
    public String getModuleRevisionLink(Repository repository, String module, String revision) {
        return getClientSpecURL(module, revision);
    }

    @Override
    public String getRepositoryLink(Repository repo) {
        // No-op for Perforce
        return null;
    }

    /**
     * @see com.torrotix.anthill3.domain.sourceviewer.SourceViewer#getRepositoryLink(java.lang.String)
     */
    @Override
    public String getRepositoryLink(String url) {
        // No-op for Perforce
        return null;
    }

    /**
     * @see com.torrotix.anthill3.domain.sourceviewer.SourceViewer#getTagLink(com.torrotix.anthill3.domain.repository.Repository, java.lang.String, java.lang.String)
     */
    @Override
    public String getTagLink(Repository repository, String module, String tag) {
        return null; //no-op
    }

    /**
     * Returns the base URL of the server without any trailing slashes, or null if
     * there is no base URL
     */
    private String getBaseURL() {
        String result = null;
        P4WebServer server = null;

        try {
            // A persistence failure is logged and treated like no configured server, so callers
            // get null links instead of an exception.
            server = P4WebServerFactory.getInstance().restore();

        }
        catch (PersistenceException e) {
            log.warn("No P4Web Server Configured", e);
        }

        if (server != null) {
            result = server.getServerUrl();
        }

        return StringUtils.trimToNull(StringUtils.stripEnd(result, "/"));
    }

    /**
     * Return the URL of the source viewer for a particular clientspec at a given revision or
     * tip.
     */
    private String getClientSpecURL(String clientSpec, String revision) {
        String result = null;

        String baseUrl = getBaseURL();

        // Without both a base URL and a clientspec no link is built, and null is returned.
        if (StringUtils.isNotEmpty(baseUrl) && StringUtils.isNotEmpty(clientSpec)) {

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(baseUrl);

            // Set the clientspec and the basic revision syntax
            urlBuilder.append("/@cl=");
            urlBuilder.append(clientSpec);
            urlBuilder.append("@");

            if (StringUtils.isNotEmpty(revision)) {
                // Set the requested revision
                urlBuilder.append("/");
                urlBuilder.append(revision);

                // Set the action to view a revision of a clientspec
                urlBuilder.append("?ac=10");
            }
            else {
                // Set the action to view the tip of a clientspec
                urlBuilder.append("?ac=83");
            }

            String url = urlBuilder.toString();
            // If ParameterResolver reports the finished URL as parameterized, null is returned
            // instead of the URL.
            if (!ParameterResolver.isParameterized(url)) {
                result = url;
            }
        }

        return result;
    }

    /**
     * Return the URL of the source viewer for a particular file in a clientspec that changed
     * at a given revision.
     */
    private String getChangeLink(String clientSpec, String revision, String changePath) {
        String result = null;

        String baseUrl = getBaseURL();

        // Only the base URL and clientspec are checked. A null revision or path is appended as the
        // text "null".
        if (StringUtils.isNotEmpty(baseUrl) && StringUtils.isNotEmpty(clientSpec)) {

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(baseUrl);

            // Set the clientspec and the basic revision syntax
            urlBuilder.append("/@cl=");
            urlBuilder.append(clientSpec);
            urlBuilder.append("&sr=");
            urlBuilder.append(revision);
            urlBuilder.append("@");
            urlBuilder.append(changePath);

            // Set the action to view changed documents in the specified clientspec
            urlBuilder.append("?ac=193");

            String url = urlBuilder.toString();
            if (!ParameterResolver.isParameterized(url)) {
                result = url;
            }

        }

        return result;
    }
}
