package com.torrotix.anthill3.domain.userprofile;

import com.torrotix.anthill3.domain.notification.NotificationMediumEnum;
import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.commons.util.ObjectUtil;

/**
 *  The UserCommunicationInfo class stores information on how the user
 *  can be contacted.
 */
public class UserCommunicationInfo
extends AbstractPersistentDependent {
    //-------------------------------------
    // Class Attributes
    //-------------------------------------
    private static final long serialVersionUID = -6262477115708003357L;
    
    //-------------------------------------
    // Attributes
    //-------------------------------------
    String userId = null;
    
    /**
     * UserProfile's per-medium setters replace the first entry with the same medium.
     */
    NotificationMediumEnum mediumEnum = null;
    
    
    //-------------------------------------
    // Constructors
    //-------------------------------------
    /**
     *  No-arg constructor.
     */
    public UserCommunicationInfo() {
    }
    
    
    /**
     *  Full constructor.
     * @param userId
     * @param mediumEnum
     */
    public UserCommunicationInfo(String userId, NotificationMediumEnum mediumEnum) {
        // Unlike the setters, this constructor does not mark the entry dirty.
        this.userId = userId;
        this.mediumEnum = mediumEnum;
    }
    
    
    //-------------------------------------
    // Methods
    //-------------------------------------    
    /**
     * 
     * @param userId The ID for the user based on the notification medium that this entry represents.
     */
    public void setUserId(String userId) {
        // Marks the entry dirty even when the value is unchanged.
        setDirty();
        this.userId = userId;
    }
    
    
    /**
     * @return Returns the userId based on the notification medium that this entry represents.
     */
    public String getUserId() {
        return userId;
    }
    
    
    /**
     * @return Returns the mediumEnum.
     */
    public NotificationMediumEnum getNotificationMediumEnum() {
        return mediumEnum;
    }
    
    
    /**
     * @param mediumEnum a NotificationMediumEnum
     */
    public void setNotificationMediumEnum(NotificationMediumEnum mediumEnum) {
        setDirty();
        this.mediumEnum = mediumEnum;
    }
    
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString () {
        // The medium is shown by name; a null medium prints as "null".
        return "UserCommunicationInfo[UserID: "
        + userId + ", NotificationMedium: " + (mediumEnum != null ? mediumEnum.getName() : null) + "]";
    }

    
    //-------------------------------------
    // Equals and Hashcode
    //-------------------------------------    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses only userId and medium, compared null-safely; the owner and the persistent
        // id are ignored.
        if (o != null && o instanceof UserCommunicationInfo) {
            UserCommunicationInfo urn = (UserCommunicationInfo) o;
            
            if (!ObjectUtil.isEqual(this.userId, urn.userId)) { return false; }
            if (!ObjectUtil.isEqual(this.mediumEnum, urn.mediumEnum)) { return false; }
            
            return true;
        }
        
        return false;
    }
    
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Starts from the class hash, adds userId's hash, then adds 7 times the medium's hash.
        // When both fields are null it uses the inherited hash instead.
        int result = UserCommunicationInfo.class.hashCode();
        
        if (userId != null) { result += userId.hashCode(); }
        if (mediumEnum != null) { result += 7 * mediumEnum.hashCode() ;}
        
        if (userId == null && mediumEnum == null) {
            result = super.hashCode();
        }
        
        return result;
    }
}
