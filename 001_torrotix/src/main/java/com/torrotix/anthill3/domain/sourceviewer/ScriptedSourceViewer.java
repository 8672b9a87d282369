/*
 * Persistent source viewer whose change and change-set links come from user scripts run through
 * ScriptEvaluator, each script in its own language with groovy as the default. A change script
 * sees the change as change and its change set as changeSet, while a change-set script sees only
 * changeSet. The script result is turned to text, trimmed, joined to the base URL with a slash and
 * normalized. Setters mark the object dirty only when a value differs, and marking dirty or
 * deleting first asserts the repository-admin and system-tab permissions.
 */
package com.torrotix.anthill3.domain.sourceviewer;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.repository.RepositoryChange;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.security.SystemFunction;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@XMLSerializableElement(name = "scripted-source-viewer")
public class ScriptedSourceViewer
extends AbstractPersistentSourceViewer implements SourceViewer {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ScriptedSourceViewer.class);

    /**
     * These fields are package-visible and map to the XML elements named in their annotations.
     */
    @XMLBasicElement(name = "name")
    String name = null;
    @XMLBasicElement(name = "description")
    String description = null;
    @XMLBasicElement(name = "base-url")
    String baseUrl = null;
    @XMLBasicElement(name = "change-set-link-lang")
    String changeSetLinkLang = "groovy";
    @XMLBasicElement(name = "change-set-link-script")
    String changeSetLinkScript = null;
    @XMLBasicElement(name = "change-link-lang")
    String changeLinkLang = "groovy";
    @XMLBasicElement(name = "change-link-script")
    String changeLinkScript = null;

    public ScriptedSourceViewer() {
        super(true);
    }
    
    ScriptedSourceViewer(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Only a real change marks the object dirty. setDirty runs the permission checks before
        // the assignment, so if they throw, the old value stays.
        if (!ObjectUtils.equals(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        if (!ObjectUtils.equals(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * @return the baseUrl
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @param baseUrl the baseUrl to set
     */
    public void setBaseUrl(String baseUrl) {
        if (!ObjectUtils.equals(baseUrl, this.baseUrl)) {
            setDirty();
            this.baseUrl = baseUrl;
        }
    }

    public void setChangeLinkScript(String lang, String changeLinkScript) {
        // Language and script are kept as a pair: a difference in either one marks the object
        // dirty and replaces both.
        if (!ObjectUtils.equals(lang, this.changeLinkLang)
                || !ObjectUtils.equals(changeLinkScript, this.changeLinkScript)) {
            setDirty();
            this.changeLinkLang = lang;
            this.changeLinkScript = changeLinkScript;
        }
    }

    public String getChangeLinkLang() {
        return changeLinkLang;
    }

    public String getChangeLinkScript() {
        return changeLinkScript;
    }

    public void setChangeSetLinkScript(String lang, String changeSetLinkScript) {
        if (!ObjectUtils.equals(lang, this.changeSetLinkLang)
                || !ObjectUtils.equals(changeSetLinkScript, this.changeSetLinkScript)) {
            setDirty();
            this.changeSetLinkLang = lang;
            this.changeSetLinkScript = changeSetLinkScript;
        }
    }

    public String getChangeSetLinkLang() {
        return changeSetLinkLang;
    }

    public String getChangeSetLinkScript() {
        return changeSetLinkScript;
    }

    /**
     * The copy is a fresh new object filled by direct field writes, so no dirty marking or
     * permission check happens. Its name gets a suffix, so "Trunk" becomes "Trunk Copy" and a null
     * name becomes "null Copy".
     */
    public ScriptedSourceViewer duplicate() {
        ScriptedSourceViewer result = new ScriptedSourceViewer();
        result.name = this.name + " Copy";
        result.description = this.description;
        result.baseUrl = this.baseUrl;
        result.changeLinkLang = this.changeLinkLang;
        result.changeLinkScript = this.changeLinkScript;
        result.changeSetLinkLang = this.changeSetLinkLang;
        result.changeSetLinkScript = this.changeSetLinkScript;

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#setDirty()
     */
    @Override
    public void setDirty() {
        // Setters call this before writing, so each edit needs both permissions.
        assertWriteChecks();
        super.setDirty();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        // Permissions are checked first. Then the factory asks which repositories use this viewer,
        // and any match blocks deletion with their names joined, for example "repoA, repoB".
        assertWriteChecks();
        try {
            String[] repoNames = SourceViewerFactory.getInstance().getRepoNamesUsingSourceViewer(this);
            if (!ArrayUtils.isEmpty(repoNames)) {
                String repoNameString = StringUtils.join(repoNames, ", ");
                throw new UnableToDeleteException("SourceViewer is in use by the following repos: " + repoNameString);
            }
        }
        catch (PersistenceException e) {
            // A lookup failure is rethrown unchecked because delete declares only
            // UnableToDeleteException.
            throw new PersistenceRuntimeException(e);
        }
        super.delete();
    }

    protected void assertWriteChecks() {
        SystemFunction.assertPermission(SystemFunction.REPO_ADMIN);
        SystemFunction.assertPermission(SystemFunction.SYSTEM_TAB);
    }

    @Override
    public boolean hasRevisions() {
        // Scripted viewers always report revision support, whatever their scripts contain.
        return true;
    }

    @Override
    public String getChangeSetLink(RepositoryChangeSet rcs) {
        return generateUrl(changeSetLinkLang, changeSetLinkScript, rcs);
    }

    @Override
    public String getChangeLink(RepositoryChange rc) {
        return generateUrl(changeLinkLang, changeLinkScript, rc);
    }

    private String generateUrl(String lang, String format, RepositoryChangeSet rcs) {
        // A missing language or script yields null without running anything.
        if (!StringUtils.isEmpty(lang) && !StringUtils.isEmpty(format)) {
            Map<String, Object> params = new HashMap<String, Object>();
            setupContext(params, rcs);
            return evaluateUrlScript(lang, format, params);
        }
        return null;
    }

    private String generateUrl(String lang, String format, RepositoryChange rc) {
        if (!StringUtils.isEmpty(lang) && !StringUtils.isEmpty(format)) {
            Map<String, Object> params = new HashMap<String, Object>();
            setupContext(params, rc);
            return evaluateUrlScript(lang, format, params);
        }
        return null;
    }

    private String evaluateUrlScript(String lang, String script, Map<String, Object> params) {
        if (!StringUtils.isEmpty(lang) && !StringUtils.isEmpty(script)) {
            Object result = ScriptEvaluator.evaluate(script, lang, params);
            // ObjectUtils.toString maps a null result to null, and trimToNull turns blank text
            // into null, so an empty script result gives no link.
            String path = StringUtils.trimToNull(ObjectUtils.toString(result, null));
            return prependBase(path);
        }
        return null;
    }

    private String prependBase(String url) {
        if (StringUtils.isNotEmpty(url)) {
            try {
                // A slash is always put between base and path, and normalize removes . and ..
                // segments. A null base URL becomes the text null.
                return new URI(getBaseUrl() + "/" + url).normalize().toString();
            }
            catch (URISyntaxException e) {
                // Unlike the pattern viewer, a malformed URI here is logged and yields null
                // instead of throwing.
                log.warn(e, e);
                return null;
            }
        }
        return null;
    }

    private void setupContext(Map<String, Object> context, RepositoryChangeSet rcs) {
        context.put("changeSet", rcs);
    }

    /**
     * A change context also holds its change set, so change scripts can use both variables.
     */
    private void setupContext(Map<String, Object> context, RepositoryChange rc) {
        context.put("change", rc);
        setupContext(context, rc.getChangeSet());
    }
}
