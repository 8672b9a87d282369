/*
 * Converts an SVN repository to and from an svn-repository-config element with one child per
 * setting. marshal writes the description, root, command path, user name, password script,
 * repository flag, the password through the password helper, and the source viewer type name.
 * unmarshal builds a repository with the false flag and injects each child's text into the
 * matching field through class metadata, looked up by Java field name.
 */
package com.torrotix.anthill3.domain.repository.svnrepository;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewerTypeEnum;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The marshaller for a SVNRepository
 */
public class SvnRepositoryXMLMarshaller extends RepositoryXMLMarshaller {
    /**
     * Element names shared by marshal and unmarshal; renaming one breaks reading of previously
     * written XML.
     */
    private static final String SVN_REPO_CONFIG = "svn-repository-config";
    private static final String DESC = "description";
    private static final String SVN_ROOT = "svn-root";
    private static final String COMMAND_PATH = "command-path";
    private static final String USER_NAME = "user-name";
    private static final String PASS = "password";
    private static final String PASS_SCRIPT = "passwordScript";
    private static final String IS_REPO = "isRepo";
    private static final String SOURCE_VIEWER_TYPE = "sourceViewerType";
    
    public SvnRepositoryXMLMarshaller() {
        super();
    }
    
    public Element marshal(Object o, Document doc)
            throws MarshallingException {
        Element result = null;
        SvnRepository repo = null;
        // A null or non-SVN object yields null rather than an exception.
        if (o != null && o instanceof  SvnRepository) {
            repo = (SvnRepository) o;
            result = doc.createElement(SVN_REPO_CONFIG);
            appendChildTextElement(result, DESC, repo.getDescription());
            appendChildTextElement(result, SVN_ROOT, repo.getSvnRoot());
            appendChildTextElement(result, COMMAND_PATH, repo.getCommandPath());
            appendChildTextElement(result, USER_NAME, repo.getUserName());
            appendChildTextElement(result, PASS_SCRIPT, repo.getPasswordScript());
            appendChildBooleanElement(result, IS_REPO, repo.getIsRepo());
            // Password encoding can throw a checked exception, so it is wrapped as
            // MarshallingException.
            try {
                appendChildPasswordElement(result, PASS, repo.getPassword());
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
            // Stores the enum's name, or null when no viewer type is set.
            appendChildTextElement(result, SOURCE_VIEWER_TYPE, 
                    (repo.getSourceViewerTypeEnum() != null)
                    ? repo.getSourceViewerTypeEnum().getName()
                    : null);
        }
        return result;
    }

    
    public Object unmarshal(Element element)
            throws MarshallingException {
        SvnRepository result = null;
        try {
            // A null element gives a null result.
            if (element != null) {
                result = new SvnRepository(false);
                // Each setting is injected through the metadata for the named Java field, so these
                // strings must match the field names of SvnRepository.
                ClassMetaData md = ClassMetaData.getFor(result);
                injectChildElementText(element, DESC, result, md.getFieldMetaData("description"));
                injectChildElementText(element, SVN_ROOT, result, md.getFieldMetaData("svnRoot"));
                injectChildElementText(element, COMMAND_PATH, result, md.getFieldMetaData("commandPath"));
                injectChildElementText(element, USER_NAME, result, md.getFieldMetaData("userName"));
                injectChildElementText(element, PASS_SCRIPT, result, md.getFieldMetaData("passwordScript"));
                injectChildElementPassword(element, PASS, result, md.getFieldMetaData("password"));
                injectChildElementBoolean(element, IS_REPO, result, md.getFieldMetaData("isRepo"));
                
                FieldMetaData fmd = null;
                Element sourceViewerTypeElement = 
                        DOMUtils.getFirstChild(element, SOURCE_VIEWER_TYPE);
                
                // The viewer type is set only when its child exists; its text is turned back into
                // an enum by the name that marshal wrote.
                if (sourceViewerTypeElement != null) {
                    fmd = md.getFieldMetaData("sourceViewerEnum");
                    fmd.injectValue(result, 
                            SourceViewerTypeEnum.getEnum(
                                    DOMUtils.getChildText(sourceViewerTypeElement)));
                }
            }
        }
        catch (Exception e) {
            // Any exception raised during injection, including from the metadata lookups, is
            // wrapped as MarshallingException.
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
