/*
 * Holds one notification recipient's contact values, one optional string per medium (email, Yahoo,
 * XMPP, MSN), and maps a NotificationMediumEnum to the matching field for both setting and
 * reading. The class declares no equals or hashCode, so two recipients compare equal only when
 * they are the same object. Duplicate checks and already-notified filtering depend on that
 * identity.
 */
package com.torrotix.anthill3.domain.notification;

public class FixedNotificationRecipient 
implements NotificationRecipient {

    private static final long serialVersionUID = 1L;
    
    private String emailAddress;
    private String yahooId;
    private String xmppId;
    private String msnId;
    
    public FixedNotificationRecipient() {
        super();
    }
    
    public FixedNotificationRecipient(String emailAddress, String yahooId, String xmppId, String msnId) {
        this.emailAddress = emailAddress;
        this.yahooId = yahooId;
        this.xmppId = xmppId;
        this.msnId = msnId;
    }
    
    /**
     * Starts with every field null and fills only the one that matches the medium. For example,
     * new FixedNotificationRecipient(EMAIL, v) has email v and the other three fields null. A null
     * or unlisted medium throws IllegalArgumentException.
     */
    public FixedNotificationRecipient(NotificationMediumEnum mediumEnum, String value) {
        this(null, null, null, null);

        if (NotificationMediumEnum.EMAIL.equals(mediumEnum)) {
            this.setEmailAddress(value);
        }
        else if (NotificationMediumEnum.JABBERIM.equals(mediumEnum)) {
            this.setXmppId(value);
        }
        else if (NotificationMediumEnum.YAHOOIM.equals(mediumEnum)) {
        	this.setYahooId(value);
        }
        else if (NotificationMediumEnum.MSNIM.equals(mediumEnum)) {
        	this.setMsnId(value);
        }
        else {
            throw new IllegalArgumentException("Unknown medium type " + mediumEnum);
        }
    }

    /**
     * Unlike the constructor, an unknown or null type is not an error here: it gives null, the
     * same as a medium whose value was never set.
     */
    public String getNotificationMediumValue(NotificationMediumEnum type) {
        String result = null;
        
        if (NotificationMediumEnum.EMAIL.equals(type)) {
            result = this.getEmailAddress();
        }
        else if (NotificationMediumEnum.JABBERIM.equals(type)) {
        	result = this.getXmppId();
        }
        else if (NotificationMediumEnum.YAHOOIM.equals(type)) {
            result = this.getYahooId();
        }
        else if (NotificationMediumEnum.MSNIM.equals(type)) {
            result = this.getMsnId();
        }
        
        return result;
    }
    
    public String getEmailAddress() {
        return emailAddress;
    }
    
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
    
    /**
	 * @return the yahooId
	 */
	public String getYahooId() {
		return yahooId;
	}

	/**
	 * @param yahooId the yahooId to set
	 */
	public void setYahooId(String yahooId) {
		this.yahooId = yahooId;
	}

	/**
	 * @return the xmppId
	 */
	public String getXmppId() {
		return xmppId;
	}

	/**
	 * @param xmppId the xmppId to set
	 */
	public void setXmppId(String xmppId) {
		this.xmppId = xmppId;
	}

	/**
	 * @return the msnId
	 */
	public String getMsnId() {
		return msnId;
	}

	/**
	 * @param msnId the msnId to set
	 */
	public void setMsnId(String msnId) {
		this.msnId = msnId;
	}
}
