/*
 * Holds the top-level batch test entry of a report: the same descriptive strings as Doc (dName,
 * res, dVer, tSet, tInst), its node arguments and an ordered list of Doc children.
 */
package com.torrotix.anthill3.domain.report.qtp;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch Test data.
 */
public class BatchTest {
    
    /**
     * Every string field starts null and stays so until its setter runs.
     */
    private String dName;
    private String res;
    private String dVer;
    private String tSet;
    private String tInst;
    private NodeArgs nodeArgs;
    /**
     * Filled only by addDoc; getDocs returns the Docs in insertion order as a new array,
     * zero-length when none were added.
     */
    private List docList = new ArrayList();
    
    public String getDName() {
        return dName;
    }
    
    public void setDName(String name) {
        this.dName = name;
    }
    
    public String getRes() {
        return res;
    }
    
    public void setRes(String res) {
        this.res = res;
    }
    
    public String getDVer() {
        return dVer;
    }
    
    public void setDVer(String ver) {
        this.dVer = ver;
    }
    
    public String getTSet() {
        return tSet;
    }
    
    public void setTSet(String set) {
        this.tSet = set;
    }
    
    public String getTInst() {
        return tInst;
    }
    
    public void setTInst(String inst) {
        tInst = inst;
    }

    public NodeArgs getNodeArgs() {
        return nodeArgs;
    }

    public void setNodeArgs(NodeArgs nodeArgs) {
        this.nodeArgs = nodeArgs;
    }

    public Doc[] getDocs() {
        Doc[] result = new Doc[docList.size()];
        docList.toArray(result);
        return result;
    }

    public void addDoc(Doc doc) {
        docList.add(doc);
    }
}
