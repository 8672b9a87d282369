/*
 * Holds the connection settings for a CVS repository: CVSROOT, the rsh command, the command path,
 * a password that is written through an encrypting strategy, a password script, CVSNT and
 * inline-password flags, a date format, a source-viewer type and a repository name. Most setters
 * call setDirty before assigning. setPasswordScript marks the object dirty only when the value
 * actually changes. getSourceViewer picks a ViewVC viewer when that type is stored. sanitizeLabel
 * rewrites arbitrary text into a label made only of letters, digits, '-' and '_' that starts with
 * a letter.
 */
package com.torrotix.anthill3.domain.repository.cvsrepo;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.cvsrepo.viewvc.ViewVCCVSSourceViewer;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewer;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewerItemMarshallingStrategy;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewerTypeEnum;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.EncryptedItemMarshallingStrategy;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "cvs-repository-config")
public class CvsRepository extends Repository {
    private static final long serialVersionUID = -5186105923922480202L;
    /**
     * CVSROOT value
     */
    @XMLBasicElement(name = "cvs-root")
    private String cvsRoot = null;

    /**
     * CVS RSH
     */
    @XMLBasicElement(name = "cvs-rsh")
    private String cvsRsh = null;

    /**
     * Command path
     */
    @XMLBasicElement(name = "command-path")
    private String commandPath = null;

    /**
     * The password.
     */
    @XMLBasicElement(name = "password", itemStrategy = EncryptedItemMarshallingStrategy.class)
    private String password = null;

    /**
     * The password script.
     */
    @XMLBasicElement(name = "passwordScript")
    private String passwordScript = null;

    /**
     * True if this is a CVSNT installation, false otherwise.
     */
    @XMLBasicElement(name = "is-cvsnt")
    private boolean isCVSNT = false;

    /**
     * True if passwords are sent inline.
     */
    @XMLBasicElement(name = "is-inlining-passwd")
    private boolean isInliningPassword = false;

    /**
     * The string used to format dates for this repository
     */
    @XMLBasicElement(name = "date-format")
    private String dateFormat = null;

    /**
     * A null value means getSourceViewer falls back to the inherited viewer.
     */
    @XMLBasicElement(name = "sourceViewerType", itemStrategy = SourceViewerItemMarshallingStrategy.class)
    private SourceViewerTypeEnum sourceViewerEnum = null;

    @XMLBasicElement(name = "repo-name")
    private String repoName = null;

    /**
     * Default constructor
     */
    public CvsRepository() {
    }

    /**
     * constructor.
     * @param isNew is this a new representation that needs to be persisted.
     */
    public CvsRepository(boolean isNew) {
        // The isNew flag is handled entirely by the superclass constructor.
        super(isNew);
    }

    public void setCvsRoot(String cvsRoot) {
        setDirty();
        this.cvsRoot = cvsRoot;
    }

    public String getCvsRoot() {
        return cvsRoot;
    }

    public void setCvsRsh(String cvsRsh) {
        setDirty();
        this.cvsRsh = cvsRsh;
    }

    public String getCvsRsh() {
        return cvsRsh;
    }

    public void setCommandPath(String commandPath) {
        setDirty();
        this.commandPath = commandPath;
    }

    public String getCommandPath() {
        return commandPath;
    }

    public void setPassword(String password) {
        setDirty();
        this.password = password;
    }

    /**
     * @return The password
     */
    public String getPassword() {
        return password;
    }

    public void setPasswordScript(String passwordScript) {
        // An unchanged value leaves both the field and the dirty state untouched, unlike the other
        // setters, which mark the object dirty on every call.
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }

    /**
     * @return The password script.
     */
    public String getPasswordScript() {
        return passwordScript;
    }

    /**
     * @return A null string
     */
    public String getUserEmail(String userName) {
        // The userName argument is ignored; this repository type never supplies an email address.
        return null;
    }

    public SourceViewer getSourceViewer() {
        // The inherited viewer is the default. VIEW_VC.equals is called on the constant, so a null
        // type is simply not a match, and the superclass result is kept.
        SourceViewer result = super.getSourceViewer();
        if (SourceViewerTypeEnum.VIEW_VC.equals(sourceViewerEnum)) {
            // A new viewer instance is created on each call rather than stored.
            result = new ViewVCCVSSourceViewer();
        }
        return result;
    }

    public SourceViewerTypeEnum getSourceViewerTypeEnum() {
        return sourceViewerEnum;
    }

    public void setSourceViewer(String sourceViewer) {
        setDirty();
        // The string is mapped to an enum constant through SourceViewerTypeEnum.getEnum, and only
        // the constant is stored.
        this.sourceViewerEnum = SourceViewerTypeEnum.getEnum(sourceViewer);
    }

    /**
     * get repo name.
     * @return a string.
     */
    public String getRepoName() {
        return repoName;
    }

    /**
     * set the repo name.
     * @param repoName a string.
     */
    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    /**
     * A null label gives null. Otherwise each character that is not a letter, a digit, '-' or '_'
     * becomes '_', and "v" is prefixed when the result is empty or does not start with a letter.
     * For example, "1.2 beta" becomes "1_2_beta" and then "v1_2_beta". "" becomes "v", and "-rc"
     * becomes "v-rc".
     */
    public String sanitizeLabel(String label) {
        String result = null;

        if (label != null) {
            // toCharArray returns a new array, so the replacements never touch the caller's
            // string.
            char[] labelChars = label.toCharArray();
            for (int i = 0; i < labelChars.length; ++i) {
                char labelChar = labelChars[i];
                // Character.isLetterOrDigit accepts Unicode letters and digits, so accented
                // characters are kept as they are.
                if (!Character.isLetterOrDigit(labelChar)
                        && labelChar != '-' && labelChar != '_') {

                    labelChars[i] = '_';
                }
            }

            // prefix with "v" if the label does not start with a letter
            if (labelChars.length == 0 || !Character.isLetter(labelChars[0])) {
                // This branch also covers a label whose first character is '_' or '-', since those
                // are not letters.
                result = "v" + String.valueOf(labelChars);
            }
            else {
                result = String.valueOf(labelChars);
            }
        }

        return result;
    }


    public String getTypeName() {
        // A fixed type label, the same for every instance.
        return "CVS";
    }

    /**
     * The password is always shown as a fixed mask. The password script, the flags, the date
     * format, the viewer type and the repository name are not printed.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("CvsRepositoryConfig ");
        result.append("[\n");
        result.append("  id: " + getId() + "\n");
        result.append("  ver: " + getVer() + "\n");
        result.append("  desc: " + getDescription() + "\n");
        result.append("  name: " + getName() + "\n");
        result.append("  cvsroot: " + this.cvsRoot + "\n");
        result.append("  cvsRsh: " + this.cvsRsh + "\n");
        result.append("  password: *****" + "\n");
        result.append("  commandPath: " + this.commandPath + "\n");
        result.append("]");
        return result.toString();
    }


    public boolean getIsCVSNT() {
        return isCVSNT;
    }

    public void setCVSNT(boolean isCVSNT) {
        setDirty();
        this.isCVSNT = isCVSNT;
    }


    /**
     * @return True if passwords are sent inline.
     */
    public boolean getIsInliningPassword() {
        return isInliningPassword;
    }

    public void setInliningPassword(boolean isInliningPassword) {
        setDirty();
        this.isInliningPassword = isInliningPassword;
    }

    /**
     * @return The date format used for this repository.
     */
    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        setDirty();
        this.dateFormat = dateFormat;
    }
}
