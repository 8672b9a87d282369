/*
 * Models a repository whose content sits under a directory path, and adds only that root path to
 * the base Repository state. It answers getUserEmail with null, returns labels unchanged and
 * reports a fixed type name.
 */
package com.torrotix.anthill3.domain.repository.file;

import com.torrotix.anthill3.domain.repository.Repository;

public class FileRepository extends Repository {

    private static final long serialVersionUID = -5541969510630395098L;


    public FileRepository() {
        super();
    }


    public FileRepository(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * The path to the root of the repository.
     */
    private String rootPath = null;
    /**
     * Marks the repository dirty on every call, even when the path is unchanged.
     */
    public void setRootPath(String rootPath) {
        setDirty();
        this.rootPath = rootPath;
    }
    public String getRootPath() {
        return rootPath;
    }

    
    public String getUserEmail(String userName) {
        String result = null;
        return result;
    }

    
    public String sanitizeLabel(String label) {
        return label;
    }
    
    
    public String getTypeName() {
        return "File System";
    }
    
    
    public String toString() {
        return "FileRepository [id: " + getId() + ", ver: " + getVer() + ", name: " + getName() + ", desc: " + getDescription() + ", rootPath: " + rootPath + "]";  
    }
}
