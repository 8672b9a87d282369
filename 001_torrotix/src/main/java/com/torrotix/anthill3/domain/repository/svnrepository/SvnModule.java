/*
 * Holds the settings of one Subversion module: a main URL, branches and tags URLs with a chosen
 * branch, tag and revision, and a directory offset, all as nullable strings. Each setter marks the
 * object dirty through the inherited setDirty before storing the value, so persistence can notice
 * the change. Equality and hashing combine the inherited owner with all seven settings. duplicate
 * gives a copy of the settings without the owner.
 */
package com.torrotix.anthill3.domain.repository.svnrepository;

import com.torrotix.anthill3.domain.repository.RepositoryModule;
import com.torrotix.commons.util.ObjectUtil;

public class SvnModule extends RepositoryModule {
    private static final long serialVersionUID = 1686144681121037020L;

    /**
     * All settings start null, and nothing in this class turns null into an empty string or checks
     * the form of a value.
     */
    private String dirOffset = null;
    private String url = null;
    private String branchesUrl = null;
    private String branch = null;
    private String tagsUrl = null;
    private String tag = null;
    private String revision = null;

    public String getDirectoryOffset() {
        return this.dirOffset;
    }

    public void setDirectoryOffset(String subDir) {
        // Dirties the module on every call, even when the new value equals the old one.
        setDirty();
        this.dirOffset = subDir;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String trunkUrl) {
        setDirty();
        this.url = trunkUrl;
    }

    public String getBranchesUrl() {
        return this.branchesUrl;
    }

    public void setBranchesUrl(String branchesUrl) {
        setDirty();
        this.branchesUrl = branchesUrl;
    }

    public String getBranch() {
        return this.branch;
    }

    public void setBranch(String branch) {
        setDirty();
        this.branch = branch;
    }

    public String getTagsUrl() {
        return this.tagsUrl;
    }

    public void setTagsUrl(String tagsUrl) {
        setDirty();
        this.tagsUrl = tagsUrl;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        setDirty();
        this.tag = tag;
    }

    public String getRevision() {
        return this.revision;
    }

    public void setRevision(String revision) {
        setDirty();
        this.revision = revision;
    }

    public String toString() {
        return "SvnProjectConfig [" + "url: " + url + ", branchUrl: " + branchesUrl + ", branch: "
                + branch + ", tagUrl: " + tagsUrl + ", tag: " + tag + ", revision: " + revision
                + ", offset: " + dirOffset + "]";
    }

    /**
     * Adds the owner's hash, the URL's hash and each other setting's hash times its own odd weight
     * (3, 5, 7, 11, 13, 17), with a null adding 0; int overflow simply wraps. With only url "a"
     * (hash 97) and branch "b" (hash 98) set, the result is 97 + 98 * 7 = 783.
     */
    public int hashCode() {
        int hashCode = 0;

        hashCode += getOwner() == null ? 0 : getOwner().hashCode();
        hashCode += getUrl() == null ? 0 : getUrl().hashCode();
        hashCode += getDirectoryOffset() == null ? 0 : getDirectoryOffset().hashCode() * 3;
        hashCode += getBranchesUrl() == null ? 0 : getBranchesUrl().hashCode() * 5;
        hashCode += getBranch() == null ? 0 : getBranch().hashCode() * 7;
        hashCode += getTagsUrl() == null ? 0 : getTagsUrl().hashCode() * 11;
        hashCode += getTag() == null ? 0 : getTag().hashCode() * 13;
        hashCode += getRevision() == null ? 0 : getRevision().hashCode() * 17;

        return hashCode;
    }

    /**
     * Equality compares the owner and every field that hashCode uses, so a field added to or
     * removed from hashCode should be added to or removed from equals too.
     */
    public boolean equals(Object obj) {
        // A null argument or any object that is not an SvnModule fails here; subclasses pass this
        // check and are compared by these fields alone.
        if (!(obj instanceof SvnModule)) {
            return false;
        }
        SvnModule other = (SvnModule) obj;
        return ObjectUtil.isEqual(getOwner(), other.getOwner())
                && ObjectUtil.isEqual(getUrl(), other.getUrl())
                && ObjectUtil.isEqual(getDirectoryOffset(), other.getDirectoryOffset())
                && ObjectUtil.isEqual(getBranchesUrl(), other.getBranchesUrl())
                && ObjectUtil.isEqual(getBranch(), other.getBranch())
                && ObjectUtil.isEqual(getTagsUrl(), other.getTagsUrl())
                && ObjectUtil.isEqual(getTag(), other.getTag())
                && ObjectUtil.isEqual(getRevision(), other.getRevision());
    }

    /**
     * @return a copy of this module's settings, without the owner
     */
    public SvnModule duplicate() {
        // Each setter call marks the new copy dirty, and because the owner stays unset, the copy
        // need not equal or hash like its source.
        SvnModule dupe = new SvnModule();
        dupe.setBranch(getBranch());
        dupe.setBranchesUrl(getBranchesUrl());
        dupe.setDirectoryOffset(getDirectoryOffset());
        dupe.setRevision(getRevision());
        dupe.setTag(getTag());
        dupe.setTagsUrl(getTagsUrl());
        dupe.setUrl(getUrl());
        return dupe;
    }
}
