/*
 * Serializable carrier for one commit: the new, updated and deleted objects plus the map of
 * original state. The arrays are copied on the way in and again on each get, but the copies are
 * shallow, so the Persistent elements are shared with the caller. The map is stored and returned
 * by reference.
 */
package com.torrotix.anthill3.persistence.remoting.common;

import com.torrotix.anthill3.domain.persistent.Persistent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommitRequest
implements Serializable {
	/**
	 * UID
	 */
	private static final long serialVersionUID = -377320287851188587L;

	private Persistent[] newArray = null;
	private Persistent[] updatedArray = null;
	private Persistent[] deletedArray = null;
	
	/**
	 * The constructor always overwrites this empty HashMap, so a null map passed in leaves the
	 * field null.
	 */
	private Map<Object,Object[]> originalState = new HashMap<Object,Object[]>();
	
	/**
	 * Constructor
	 */
	public CommitRequest(Persistent[] newArray, Persistent[] updatedArray, 
	Persistent[] deletedArray, Map<Object,Object[]> originalState) {
		setNewArray(newArray);
		setUpdatedArray(updatedArray);
		setDeletedArray(deletedArray);
        setOriginalState(originalState);
	}

	private void setNewArray(Persistent[] newArray) {
		// Because of the clone, later writes into the caller's array do not change the request.
		// Changes to the objects themselves, such as ids set after the commit, are seen through
		// both.
		this.newArray = (newArray == null) ? null : newArray.clone(); 
	}

	public Persistent[] getNewArray() {
		// Each call returns a new copy, so callers may modify the result without touching the
		// request.
		return (newArray == null) ? null : newArray.clone();
	}

	private void setUpdatedArray(Persistent[] updatedArray) {
		this.updatedArray = (updatedArray == null) ? null : updatedArray.clone();
	}

	public Persistent[] getUpdatedArray() {
		return (updatedArray == null) ? null : updatedArray.clone();
	}

	private void setDeletedArray(Persistent[] deletedArray) {
		this.deletedArray = (deletedArray == null) ? null : deletedArray.clone();
	}

	public Persistent[] getDeletedArray() {
		return (deletedArray == null) ? null : deletedArray.clone();
	}
	
    private void setOriginalState(Map<Object,Object[]> originalState) {
        this.originalState = originalState;
    }
	
    public Map<Object,Object[]> getOriginalState() {
        return originalState;
    }
}
