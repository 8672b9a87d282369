package com.torrotix.anthill3.domain.repository.svnrepository;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.svnrepository.viewvc.ViewVCSvnSourceViewer;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewer;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewerTypeEnum;
import com.torrotix.commons.util.ObjectUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
* SvnRepository
*   Settings of a subversion repository.
*/
public class SvnRepository extends Repository {
    private static final long serialVersionUID = -627031230672410676L;

    
    ///////////////////////////
    // Persistent Attributes
    ///////////////////////////

    private String svnRoot = null;
    private String commandPath = null;
    private String userName = null;
    private String password = null;
    private String passwordScript = null;
    /**
     * A new repository is treated as a repository root until told otherwise.
     */
    private boolean isRepo = true;

    private SourceViewerTypeEnum sourceViewerEnum = null;

    /**
     * Constructor
     */
    public SvnRepository() {
    }

    public SvnRepository(boolean isNew) {
        super(isNew);
    }

    ///////////////
    // Accessors
    ///////////////

    /**
    * setCommandPath
    *   This sets the command path
    * 
    * @param   commandPath - the command path of the svn cmd utility
    */
    public void setCommandPath(String commandPath) {
        // Like the other setters here, this one marks the repository dirty only on a real change.
        // StringUtils.equals treats two nulls as equal, so setting null over null changes nothing.
        if (!StringUtils.equals(commandPath, this.commandPath)) {
            setDirty();
            this.commandPath = commandPath;
        }
    }

    /**
    * getCommandPath
    * 
    * @return the command path of the svn cmd utility
    */
    public String getCommandPath() {
        return commandPath;
    }

    /**
    * setPassword
    *   sets the password that will be used by svn commands
    * 
    * @param   password - the password to set for this repo (usually for supplying
    *             to commands)
    */
    public void setPassword(String password) {
        if (!StringUtils.equals(this.password, password)) {
            setDirty();
            this.password = password;
        }
    }

    /**
    * getPassword
    * 
    * @return the password for this repo
    */
    public String getPassword() {
        return password;
    }

    /**
     *  setPasswordScript
     *  
     *  Set the password script for this Repository.
     *  
     *  @param String passwordScript The new value of the password script.
     */
    public void setPasswordScript(String passwordScript) {

        // Same dirty-only-on-change rule as the other setters.
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }
    
    /**
     *  getPasswordScript
     * 
     *  Get the password script for this Repository.
     * 
     *  @return String The password script.
     */
    public String getPasswordScript() {
        return passwordScript;
    }


    /**
     * getSvnRoot
     * 
     * @return String
     */
    public String getSvnRoot() {
        return svnRoot;
    }

    /**
     * setSvnRoot
     * 
     * @param svnRoot
     */
    public void setSvnRoot(String svnRoot) {
        if (!StringUtils.equals(this.svnRoot, svnRoot)) {
            setDirty();
            this.svnRoot = svnRoot;
        }
    }

    /**
     * getUserName
     * 
     * @return String
     */
    public String getUserName() {
        return userName;
    }

    /**
     * setUserName
     * 
     * @param userName
     */
    public void setUserName(String userName) {
        if (!StringUtils.equals(this.userName, userName)) {
            setDirty();
            this.userName = userName;
        }
    }

    ///////////////////////
    // Repository Methods
    ///////////////////////

    /**
    * getUserEmail
    * 
    * @return String - always null; no email address is looked up for the user.
    */
    public String getUserEmail(String userName) {
        String result = null;
        return result;
    }

    /**
    * sanitizeLabel
    *   This replaces $,;: with underscores
    * 
    * @param   label - the label that is to be run through the sanitizer
    * 
    * @return  the sanitized label
    */
    public String sanitizeLabel(String label) {
        String result = null;

        if (label != null) {
            // Example: "a$b,c:d;e" becomes "a_b_c_d_e". All other characters are kept, and a null
            // label stays null.
            result = label.replace('$', '_').replace(',', '_').replace(':', '_').replace(';', '_');
        }

        return result;
    }

    public String getTypeName() {
        return "Subversion";
    }

    public SourceViewer getSourceViewer() {
        // The inherited viewer is used unless the type is VIEW_VC. For VIEW_VC, a new
        // ViewVCSvnSourceViewer is built on every call.
        SourceViewer result = super.getSourceViewer();

        if (SourceViewerTypeEnum.VIEW_VC.equals(sourceViewerEnum)) {
            result = new ViewVCSvnSourceViewer();
        }

        return result;
    }
    
    /**
    * @return sourceViewerEnum
    */
    public SourceViewerTypeEnum getSourceViewerTypeEnum() {
        return sourceViewerEnum;
    }

    /**
    * setSourceViewer
    *   sets the sourceViewerEnum by name, dirtying only on change
    */
    public void setSourceViewer(String name) {
        SourceViewerTypeEnum sourceViewerEnum = SourceViewerTypeEnum.getEnum(name);
        // ObjectUtils.equals treats two nulls as equal, so repeating the same name does not dirty
        // the repository.
        if (!ObjectUtils.equals(this.sourceViewerEnum, sourceViewerEnum)) {
            setDirty();
            this.sourceViewerEnum = sourceViewerEnum;
        }
    }

    public void setIsRepo(boolean isRepo) {
        // Only an actual flip of the flag marks the repository dirty.
        if (isRepo != this.isRepo) {
            setDirty();
            this.isRepo = isRepo;
        }
    }

    /**
     * getIsRepo
     * 
     * @return boolean - whether the svn root is a repository.
     */
    public boolean getIsRepo() {
        return isRepo;
    }

    /**
     * @return local toString
     */
    public String toString() {
        // The password is masked so this string can be printed or logged without exposing it. The
        // password script is left out entirely.
        return "SvnRepository [" + "id: " + getId() + ", name: " + getName()
                + ", description: " + getDescription() + ", svnRoot: " + svnRoot + ", userName: "
                + userName + ", password: *****" + ", commandPath: " + commandPath + "]";
    }
}
