package com.torrotix.anthill3.persistence.remoting.common;

import java.io.Serializable;

/**
 * Server reply to a commit: idArray is parallel to the request's new objects, verArray to its
 * updated objects.
 */
public class CommitResponse
implements Serializable {
	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = -337084341202558071L;

	private Long[] idArray = null;
	private long[] verArray = null;
	
	/**
	 * Constructor
	 */
	public CommitResponse(Long[] idArray, long[] verArray) {
		setIdArray(idArray);
		setVerArray(verArray);
	}

	/**
	 * @return the idArray
	 */
	public Long[] getIdArray() {
        // Copies are returned so callers cannot alter the stored arrays.
        return (idArray == null) ? null : idArray.clone();
	}

	/**
	 * @param idArray the idArray to set
	 */
	private void setIdArray(Long[] idArray) {
		this.idArray = (idArray == null) ? null : idArray.clone();
	}

	/**
	 * @return the verArray
	 */
	public long[] getVerArray() {
        return (verArray == null) ? null : verArray.clone();
	}

	/**
	 * @param verArray the verArray to set
	 */
	private void setVerArray(long[] verArray) {
		this.verArray = (verArray == null) ? null : verArray.clone();
	}
}
