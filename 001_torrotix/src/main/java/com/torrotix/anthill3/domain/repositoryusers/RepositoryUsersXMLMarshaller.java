/*
 * Converts a RepositoryUsers object to a DOM element and back. marshal writes the tampered flag,
 * an optional limit date, a committers list in which each committer carries an optional last
 * commit date and its aliases, and a list of source config ids. unmarshal reads the same layout
 * and sets several fields of the new object directly rather than through setters.
 */
package com.torrotix.anthill3.domain.repositoryusers;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.commons.xml.DOMUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals RepositoryUsers with everything it holds: the date the user limit was exceeded, the
 * tampered flag, the committers with their aliases, and the ids of the source configs seen. Dates
 * are stored as milliseconds since the epoch.
 */
public class RepositoryUsersXMLMarshaller extends AbstractXMLMarshaller<RepositoryUsers> {

    private static final long serialVersionUID = 1L;

    /**
     * These are the element names of the stored XML. The reader looks up the same names, so
     * changing any of them leaves previously stored data unreadable by unmarshal.
     */
    private static final String REPOSITORY_USERS = "repository-users";
    private static final String TAMPERED_WITH = "tampered-with";
    private static final String USER_LIMIT_EXCEEDED = "user-limit-exceeded";
    private static final String COMMITTERS = "committers";
    private static final String COMMITTER = "committer";
    private static final String NAME = "name";
    private static final String LAST_COMMIT_DATE = "last-commit-date";
    private static final String ALIASES = "aliases";
    private static final String ALIAS = "alias";
    private static final String REPOSITORY_ID = "repository-id";
    private static final String SOURCE_CONFIG_IDS = "source-config-ids";
    private static final String SOURCE_CONFIG_ID = "source-config-id";

    public RepositoryUsersXMLMarshaller() {
    }

    /**
     * A null users object gives a null element. The tampered flag is always written, while the
     * limit date is left out when it is null; unmarshal turns a missing date back into null.
     */
    public Element marshal(RepositoryUsers users, Document doc) throws MarshallingException {
        Element result = null;
        if (users != null) {
            result = doc.createElement(REPOSITORY_USERS);
            appendChildBooleanElement(result, TAMPERED_WITH, users.getTamperedWith());
            Date limitExceeded = users.getUserLimitExceeded();
            if (limitExceeded != null) {
                appendChildLongElement(result, USER_LIMIT_EXCEEDED, limitExceeded.getTime());
            }
            
            // The committers and aliases containers are written even when they are empty, so an
            // object with no committers still gets an empty committers element.
            Element committersElement = doc.createElement(COMMITTERS);
            for (RepositoryCommitter committer : users.getCommitterArray()) {
                Element committerElement = doc.createElement(COMMITTER);
                appendChildTextElement(committerElement, NAME, committer.getName());
                if (committer.getLastCommitDate() != null) {
                    appendChildLongElement(committerElement, LAST_COMMIT_DATE, 
                            committer.getLastCommitDate().getTime());
                }
                
                Element aliasesElement = doc.createElement(ALIASES);
                for (RepositoryCommitterAlias alias : committer.getAliasArray()) {
                    // Null entries in the alias array are skipped instead of being written as
                    // empty alias elements.
                    if (alias != null) {
                        Element aliasElement = doc.createElement(ALIAS);
                        appendChildTextElement(aliasElement, NAME, alias.getName());
                        // The repository id is written as a long. On reading, a missing id gives a
                        // null handle, and otherwise it gives a Handle to the Repository class
                        // with that id.
                        appendChildLongElement(aliasElement, REPOSITORY_ID, alias.getRepositoryId());
                        aliasesElement.appendChild(aliasElement);
                    }
                }
                committerElement.appendChild(aliasesElement);
                committersElement.appendChild(committerElement);
            }
            result.appendChild(committersElement);
            
            Element idsElement = doc.createElement(SOURCE_CONFIG_IDS);
            for (Long id : users.getSourceConfigIdArray()) {
                appendChildLongElement(idsElement, SOURCE_CONFIG_ID, id);
            }
            result.appendChild(idsElement);
        }
        return result;
    }

    /**
     * A null element, or one whose tag is not repository-users, returns null instead of throwing.
     */
    public RepositoryUsers unmarshal(Element element) throws MarshallingException {
        RepositoryUsers result = null;
        if (element != null && REPOSITORY_USERS.equals(element.getTagName())) {
            try {
                result = new RepositoryUsers(false, readChildElementBoolean(element, TAMPERED_WITH));
                
                Long limitExceeded = readChildElementLong(element, USER_LIMIT_EXCEEDED);
                result.userLimitExceeded = limitExceeded == null ? null : new Date(limitExceeded);
                
                // Committers are collected into a set, so entries that the set counts as equal end
                // up as one committer. The set then replaces the object's committer set as a
                // whole.
                Set<RepositoryCommitter> committerSet = new HashSet<RepositoryCommitter>();
                Element committersElement = DOMUtils.getFirstChild(element, COMMITTERS);
                if (committersElement != null) {
                    for (Element committerElement : DOMUtils.getChildElementArray(committersElement, COMMITTER)) {
                        // Dates round-trip through epoch milliseconds: a stored value of 86400000
                        // becomes a Date one day after the epoch.
                        Long lastCommit = readChildElementLong(committerElement, LAST_COMMIT_DATE);
                        RepositoryCommitter committer = new RepositoryCommitter(
                                readChildElementText(committerElement, NAME),
                                lastCommit == null ? null : new Date(lastCommit));
                        
                        Element aliasesElement = DOMUtils.getFirstChild(committerElement, ALIASES);
                        if (aliasesElement != null) {
                            for (Element aliasElement : DOMUtils.getChildElementArray(aliasesElement, ALIAS)) {
                                Long repoId = readChildElementLong(aliasElement, REPOSITORY_ID);
                                Handle repoHandle = repoId == null ? null : new Handle(Repository.class, repoId);
                                committer.addAlias(new RepositoryCommitterAlias(
                                        readChildElementText(aliasElement, NAME), repoHandle));
                            }
                        }
                        committerSet.add(committer);
                    }
                }
                result.committerSet = committerSet;
                
                Element idsElement = DOMUtils.getFirstChild(element, SOURCE_CONFIG_IDS);
                if (idsElement != null) {
                    // Each id is trimmed before parsing, so surrounding whitespace is accepted.
                    // Text that is not a valid long throws NumberFormatException, which the catch
                    // below turns into a MarshallingException.
                    for (String id : DOMUtils.getChildElementValues(idsElement, SOURCE_CONFIG_ID)) {
                        result.sourceConfigIdSet.add(Long.valueOf(id.trim()));
                    }
                }
            }
            catch (NumberFormatException e) {
                throw new MarshallingException("Invalid number in repository users", e);
            }
        }
        return result;
    }
}
