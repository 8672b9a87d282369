package com.torrotix.anthill3.persistence.remoting.common;

import com.torrotix.anthill3.domain.security.User;

import java.io.Serializable;

/**
 * The SessionToken class is the data object for representing the remote session 
 * between an AnthillClient and an AnthillServer.
 *
 */
public class SessionToken
implements Serializable {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Identity of the session; equals and hashCode use only this, and both require it to be
	 * non-null.
	 */
	private String tokenId = null;
	private User user = null;
	private long timestamp = 0L;
	
	/**
	 * Constructor
	 */
	public SessionToken(String tokenId, User user) {
		this.tokenId = tokenId;
		this.user = user;
		
		// Creation time in milliseconds since the epoch.
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * @return the tokenId
	 */
	public String getTokenId() {
		return tokenId;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the hash code of the tokenId
	 */
	@Override
    public int hashCode() {
		return tokenId.hashCode();
	}
	
    @Override
    public String toString() {
        return tokenId;
    }

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if(obj instanceof SessionToken) {
			SessionToken token = (SessionToken) obj;

			// Two tokens with the same id are equal even with different users or timestamps.
			result = tokenId.equals(token.getTokenId());
		}
		
		return result;
	}
}
