/*
 * Builds links by filling placeholders in configurable format strings and putting the base URL in
 * front. A change-set link replaces {changeId}, {revision}, {module} and {branch}, plus one
 * {p:key} for each change-set property. A change link first fills {path} and {revision} from the
 * change, then runs the change-set pass on the result. The joined string is normalized as a URI,
 * and a null or empty format yields null.
 */
package com.torrotix.anthill3.domain.sourceviewer;

import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class PatternSourceViewer
extends AbstractSourceViewer {

    private String baseUrl;
    private boolean hasRevisions;
    private String changeSetLinkFormat;
    private String changeLinkFormat;

    public PatternSourceViewer() {
        baseUrl = null;
        hasRevisions = false;
        changeSetLinkFormat = null;
        changeLinkFormat = null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setChangeLinkFormat(String changeLinkFormat) {
        this.changeLinkFormat = changeLinkFormat;
    }

    public void setChangeSetLinkFormat(String changeSetLinkFormat) {
        this.changeSetLinkFormat = changeSetLinkFormat;
    }

    public void setHasRevisions(boolean hasRevisions) {
        this.hasRevisions = hasRevisions;
    }

    @Override
    public boolean hasRevisions() {
        return hasRevisions;
    }

    @Override
    public String getChangeSetLink(RepositoryChangeSet rcs) {
        return prependBase(formatString(changeSetLinkFormat, rcs));
    }

    @Override
    public String getChangeLink(RepositoryChange rc) {
        return prependBase(formatString(changeLinkFormat, rc));
    }

    private String formatString(String format, RepositoryChangeSet rcs) {
        String result = format;
        if (format != null) {
            result = replace(result, "{changeId}", rcs.getChangeId());
            // In a change-set format, {revision} is filled with the change id.
            result = replace(result, "{revision}", rcs.getChangeId());
            result = replace(result, "{module}", rcs.getModule());
            result = replace(result, "{branch}", rcs.getBranch());
            // Each property gives its own {p:key} token; for example, key buildNo with value 42
            // turns {p:buildNo} into 42. A null value becomes the text null through
            // String.valueOf.
            for (Map.Entry<Object, Object> entry : rcs.getProperties().entrySet()) {
                result = replace(result, "{p:" + entry.getKey() + "}", String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    private String formatString(String format, RepositoryChange rc) {
        String result = format;
        if (format != null) {
            result = replace(result, "{path}", rc.getChangePath());
            // This runs before the change-set pass, so {revision} in a change link takes the
            // change's revision number. If that number is null, the placeholder survives and the
            // change-set pass fills it with the change id.
            result = replace(result, "{revision}", rc.getRevisionNumber());
            result = formatString(result, rc.getChangeSet());
        }
        return result;
    }

    private String replace(String string, CharSequence old, CharSequence n) {
        // A null replacement leaves the placeholder in the string as it was.
        if (n != null) {
            return string.replace(old, n);
        }
        return string;
    }

    private String prependBase(String url) {
        if (StringUtils.isNotEmpty(url)) {
            try {
                // No separator is added between base and path, so the format must supply any
                // slash. A null base URL becomes the text null, and normalize removes . and ..
                // segments.
                return new URI(getBaseUrl() + url).normalize().toString();
            }
            catch (URISyntaxException e) {
                // A malformed URI is raised as an unchecked exception instead of yielding null.
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
