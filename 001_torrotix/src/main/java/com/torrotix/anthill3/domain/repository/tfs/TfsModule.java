/*
 * Holds one TFS module's settings (server path, changeset, label and directory offset) as strings,
 * each serialized under the XML element name held in the matching constant. Each setter compares
 * the new value with the current one and, only on a change, marks the module dirty and stores it.
 * setServerPath also rewrites the path to begin with "$/" unless it is a "${" expression.
 * duplicate builds a fresh module through those same setters, and equals and hashCode both work
 * from the owner plus the four fields.
 */
package com.torrotix.anthill3.domain.repository.tfs;

import com.torrotix.anthill3.domain.repository.RepositoryModule;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import org.apache.commons.lang3.StringUtils;

@XMLSerializableElement(name = TfsModule.TFS_MODULE)
public class TfsModule extends RepositoryModule {
    private static final long serialVersionUID = 1L;
    
    public static final String TFS_MODULE = "tfsModule";

    /**
     * TfsModuleXMLImporterExporter uses these four names as child element names on both export and
     * import, so renaming one changes the XML format in both directions.
     */
    public static final String SERVER_PATH = "serverPath";
    public static final String CHANGESET = "changeset";
    public static final String LABEL = "label";
    public static final String DIRECTORY_OFFSET = "directoryOffset";
    
    @XMLBasicElement(name = SERVER_PATH)
    private String serverPath;
    
    @XMLBasicElement(name = CHANGESET)
    private String changeset;
    
    @XMLBasicElement(name = LABEL)
    private String label;
    
    @XMLBasicElement(name = DIRECTORY_OFFSET)
    private String directoryOffset;
    
    /**
     * @return the serverPath
     */
    public String getServerPath() {
        return serverPath;
    }

    
    /**
     * @param serverPath the serverPath to set
     */
    public void setServerPath(String serverPath) {
        // StringUtils.equals treats two nulls as equal and compares the raw argument before
        // normalization, so passing "Proj" while "$/Proj" is stored still marks the module dirty,
        // even though the stored value ends up the same.
        if (!StringUtils.equals(getServerPath(), serverPath)) {
            setDirty();

            // A value starting with "${" is kept exactly as given so the parameter expression
            // survives; any other value is made to start with "$/", e.g. "Proj/Main", "/Proj/Main"
            // and "$Proj/Main" all become "$/Proj/Main".
            if (!serverPath.startsWith("${")) {
                if (serverPath.startsWith("/")) {
                    serverPath = "$" + serverPath;
                }
                else if (serverPath.startsWith("$") && !serverPath.startsWith("$/")) {
                    serverPath = "$/" + serverPath.substring(1);
                }
                else if (!serverPath.startsWith("$/")) {
                    serverPath = "$/" + serverPath;
                }
            }
            
            this.serverPath = serverPath;
        }
    }

    
    /**
     * @return the changeset
     */
    public String getChangeset() {
        return changeset;
    }

    
    /**
     * @param changeset the changeset to set
     */
    public void setChangeset(String changeset) {
        if (!StringUtils.equals(getChangeset(), changeset)) {
            setDirty();
            this.changeset = changeset;
        }
    }

    
    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    
    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        if (!StringUtils.equals(getLabel(), label)) {
            setDirty();
            this.label = label;
        }
    }
    
    
    /**
     * @return the directoryOffset
     */
    public String getDirectoryOffset() {
        return directoryOffset;
    }


    
    /**
     * @param directoryOffset the directoryOffset to set
     */
    public void setDirectoryOffset(String directoryOffset) {
        if (!StringUtils.equals(getDirectoryOffset(), directoryOffset)) {
            setDirty();
            this.directoryOffset = directoryOffset;
        }
    }


    /**
     * Copies the four fields through the setters, so each non-null value differs from the new
     * module's null field and marks the copy dirty. The owner is not set here, while equals also
     * compares owners.
     */
    public TfsModule duplicate() {
        TfsModule dupe = new TfsModule();
        dupe.setServerPath(getServerPath());
        dupe.setLabel(getLabel());
        dupe.setChangeset(getChangeset());
        dupe.setDirectoryOffset(getDirectoryOffset());
        return dupe;
    }
    

    @Override
    public int hashCode() {
        // Sums the field hashes with weights 1, 1, 3, 5 and 7, so the same text moved from label
        // to changeset usually changes the result. For example, a label hash of 10 adds 50, while
        // a changeset hash of 10 adds 70. Owner and server path share weight 1, and int overflow
        // simply wraps.
        int hashCode = 0;
        
        hashCode += getOwner() == null ? 0 : getOwner().hashCode();
        hashCode += getServerPath() == null ? 0 : getServerPath().hashCode();
        hashCode += getDirectoryOffset() == null ? 0 : getDirectoryOffset().hashCode() * 3;
        hashCode += getLabel() == null ? 0 : getLabel().hashCode() * 5;
        hashCode += getChangeset() == null ? 0 : getChangeset().hashCode() * 7;
        
        return hashCode;
    }

    
    @Override
    public boolean equals(Object obj) {
        // Equality compares the same fields that hashCode uses, so a field added to hashCode
        // should also be compared here.
        if (!(obj instanceof TfsModule)) {
            return false;
        }
        TfsModule other = (TfsModule) obj;
        return ObjectUtil.isEqual(getOwner(), other.getOwner())
                && ObjectUtil.isEqual(getServerPath(), other.getServerPath())
                && ObjectUtil.isEqual(getDirectoryOffset(), other.getDirectoryOffset())
                && ObjectUtil.isEqual(getLabel(), other.getLabel())
                && ObjectUtil.isEqual(getChangeset(), other.getChangeset());
    }
}
