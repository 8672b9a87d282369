/*
 * Holds one user's display and contact preferences. Each setter marks the object dirty only when
 * the value changes, so unchanged assignments cause no persistence work. Email, Yahoo, Jabber and
 * MSN addresses are not separate fields. They are UserCommunicationInfo entries in one list, found
 * by their notification medium, and each setter replaces the matching entry with a new one. The
 * User itself is persisted only as a handle and is loaded on first use.
 */
package com.torrotix.anthill3.domain.userprofile;

import com.torrotix.anthill3.domain.notification.NotificationMediumEnum;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentList;

import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  The UserProfile class stores contact information for the user.
 */
@XMLSerializableElement(name="user-profile")
public class UserProfile 
extends AbstractPersistent {
    //-------------------------------------
    // Class Attributes
    //-------------------------------------
    private static final long serialVersionUID = -6262477115708003357L;
    
    //-------------------------------------
    // Attributes
    //-------------------------------------
    private transient User user = null;
    /**
     * This handle is what is persisted. The transient user field is only a cache filled from it by
     * getUser.
     */
    Handle userHandle = null;
    
    String firstName = null;
    
    String lastName = null;
    
    String shortDateFormat = null;
    Boolean use24HourTime = null;
    
    /**
     * Takes the JVM default zone at the moment the profile is created, until setTimeZone replaces
     * it.
     */
    TimeZone timeZone = TimeZone.getDefault();
    
    @XMLBasicElement(name="num-dash-rows")
    private Integer numDashRows = 10;
    
    @XMLBasicElement(name="graphs-visibility-main")
    private boolean dashboardGraphVisibility = true;
    @XMLBasicElement(name="graphs-visibility-project")
    private boolean dashboardProjectGraphVisibility = true;
    @XMLBasicElement(name="graphs-visibility-workflow")
    private boolean dashboardWorkflowGraphVisibility = true;
    
    // The user's names in repositories
    protected PersistentList<UserRepoName> userRepoNames 
    = new PersistentArrayList<UserRepoName>();
    
    // Contact details, one entry per notification medium
    protected PersistentList<UserCommunicationInfo> userCommunicationInfoList
    = new PersistentArrayList<UserCommunicationInfo>();
    
    
    //-------------------------------------
    // Constructors
    //-------------------------------------
    /**
     * Required no-arg constructor.
     */
    UserProfile() {
    }

    /**
     * @param isNew Whether this is a new entity.
     */
    protected UserProfile(boolean isNew) {
        super(isNew);
    }
    
    /**
     * The user stays null here until getUser dereferences the handle.
     */
    protected UserProfile(Handle userHandle) {
        this.userHandle = userHandle;
    }

    /**
     * Full constructor
     * @param user User that this UserProfile is for.
     */
    public UserProfile(User user) {
        // Keeping the given User means getUser does not need to dereference the handle for this
        // instance.
        this.user = user;
        userHandle = Handle.valueOf(user);
    }

    
    //-------------------------------------
    // Methods
    //-------------------------------------
    /**
     * @param firstName The firstName to set.
     */
    public void setFirstName(String firstName) {
        // ObjectUtils.equals treats two nulls as equal. Setting null over null, or "Ann" over
        // "Ann", leaves the profile clean.
        if (!ObjectUtils.equals(this.firstName, firstName)) {
            setDirty();
            this.firstName = firstName;
        }
    }

    /**
     * @return Returns the firstName.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param lastName The lastName to set.
     */
    public void setLastName(String lastName) {
        if (!ObjectUtils.equals(this.lastName, lastName)) {
            setDirty();
            this.lastName = lastName;
        }
    }

    /**
     * @return Returns the lastName.
     */
    public String getLastName() {
        return lastName;
    }
    

    /**
     * @return Returns the firstName followed by the lastName.
     */
    public String getFullName() {
        // Both names are trimmed, and blank parts are skipped. For first " Ann " and last null the
        // result is "Ann". For first null and last "Lee" it is "Lee" with no leading space. Two
        // blank names give "".
        StringBuilder sb = new StringBuilder();
        
        if (StringUtils.isNotBlank(getFirstName())) sb.append(getFirstName().trim());
        if (StringUtils.isNotBlank(getLastName())) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(getLastName().trim());
        }
        
        return sb.toString();
    }


    
    /**
     * @param emailAddress The emailAddress to set.
     */
    public void setEmailAddress(String emailAddress) {
        // The existing email entry is removed before a new one is added, so these setters keep at
        // most one entry per medium. The new entry goes to the end of the list. Passing null just
        // clears the address. Passing the same address still removes and re-adds it, marking the
        // profile dirty.
        UserCommunicationInfo info = getUserCommunicationInfo(NotificationMediumEnum.EMAIL);

        if (info != null) {
            // indexOf compares by UserCommunicationInfo.equals, that is by userId and medium, so
            // it finds the entry just matched.
            removeUserCommunicationInfo(userCommunicationInfoList.indexOf(info));
        }

        if (emailAddress != null) {
            addUserCommunicationInfo(
                    new UserCommunicationInfo(emailAddress, NotificationMediumEnum.EMAIL));
        }
    }
    

    /**
     * @return Returns the emailAddress.
     */
    public String getEmailAddress() {
        String result = null;

        UserCommunicationInfo info = getUserCommunicationInfo(NotificationMediumEnum.EMAIL);
        
        if (info != null) {
            // Returns null when no entry exists for the medium.
            result = info.getUserId();
        }
        
        return result;
    }


    /**
     * @param yahooId The yahooId to set.
     */
    public void setYahooId(String yahooId) {
        // Same replace-by-medium scheme as setEmailAddress, applied to the YAHOOIM entry.
        UserCommunicationInfo info = getUserCommunicationInfo(NotificationMediumEnum.YAHOOIM);
        
        if (info != null) {
            removeUserCommunicationInfo(userCommunicationInfoList.indexOf(info));
        }
        
        if (yahooId != null) {
            addUserCommunicationInfo(
                    new UserCommunicationInfo(yahooId, NotificationMediumEnum.YAHOOIM));
        }
    }


    /**
     * @return Returns the yahooId.
     */
    public String getYahooId() {
        String result = null;
        
        UserCommunicationInfo info = getUserCommunicationInfo(NotificationMediumEnum.YAHOOIM);
        
        if (info != null) {
            result = info.getUserId();
        }
        
        return result;
    }


    /**
     * @param jabberId The jabberId to set.
     */
    public void setJabberId(String jabberId) {
        // Same replace-by-medium scheme as setEmailAddress, applied to the JABBERIM entry.
        UserCommunicationInfo info = getUserCommunicationInfo(NotificationMediumEnum.JABBERIM);
        
        if (info != null) {
            removeUserCommunicationInfo(userCommunicationInfoList.indexOf(info));
        }
        
        if (jabberId != null) {
            addUserCommunicationInfo(
                    new UserCommunicationInfo(jabberId, NotificationMediumEnum.JABBERIM));
        }
    }


    /**
     * @return Returns the jabberId.
     */
    public String getJabberId() {
        String result = null;
        
        UserCommunicationInfo info = getUserCommunicationInfo(NotificationMediumEnum.JABBERIM);
        
        if (info != null) {
            result = info.getUserId();
        }
        
        return result;
    }


    /**
     * @param msnId The msnId to set.
     */
    public void setMsnId(String msnId) {
        // Same replace-by-medium scheme as setEmailAddress, applied to the MSNIM entry.
        UserCommunicationInfo info = getUserCommunicationInfo(NotificationMediumEnum.MSNIM);
        
        if (info != null) {
            removeUserCommunicationInfo(userCommunicationInfoList.indexOf(info));
        }
        
        if (msnId != null) {
            addUserCommunicationInfo(
                    new UserCommunicationInfo(msnId, NotificationMediumEnum.MSNIM));
        }
    }


    /**
     * @return Returns the msnId.
     */
    public String getMsnId() {
        String result = null;
        
        UserCommunicationInfo info = getUserCommunicationInfo(NotificationMediumEnum.MSNIM);
        
        if (info != null) {
            result = info.getUserId();
        }
        
        return result;
    }

    
    /**
     * @param timeZone The timeZone to set.
     */
    public void setTimeZone(TimeZone timeZone) {
        // Null-safe comparison; a null zone may be stored.
        if (!ObjectUtil.isEqual(timeZone, this.timeZone)) {
            setDirty();
            this.timeZone = timeZone;
        }
    }

    /**
     * @return Returns the timeZone.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }
    
    
    
    
   
    public String getShortDateFormat() {
       return shortDateFormat;
    }
    
    public void setShortDateFormat(String shortDateFormat) {
       // Stored as given, including null. Nothing here checks that the pattern is a valid date
       // format.
       if (!ObjectUtil.isEqual(this.shortDateFormat, shortDateFormat)) {
           setDirty();
           this.shortDateFormat = shortDateFormat;
       }
    }
    
    public Boolean getUse24HourTime() {
        return use24HourTime;
    }
    
    /**
     * Boolean rather than boolean, so null can be stored separately from true and false.
     */
    public void setUse24HourTime(Boolean use24HourTime) {
        if (!ObjectUtil.isEqual(this.use24HourTime, use24HourTime)) {
            setDirty();
            this.use24HourTime = use24HourTime;
        }
    }
    
    
    public void setNumDashRows(int numDashRows) {
        // The int argument is boxed to compare with the Integer field. For example, setting 10 on
        // a new profile leaves it clean.
        if (!ObjectUtil.isEqual(numDashRows, this.numDashRows)) {
            setDirty();
            this.numDashRows = numDashRows;
        }
    }
    
    /**
     * Unboxes the Integer field; it starts at 10.
     */
    public int getNumDashRows() {
        return numDashRows;
    }
    
    
    
    public void setDashboardGraphVisibility(boolean dashboardGraphVisibility) {
        // Primitive comparison; the profile is marked dirty only when the flag actually flips.
        if (this.dashboardGraphVisibility != dashboardGraphVisibility) {
            setDirty();
            this.dashboardGraphVisibility = dashboardGraphVisibility;
        }
    }
    
    public boolean getDashboardGraphVisibility() {
        return dashboardGraphVisibility;
    }
    
    
    public void setDashboardProjectGraphVisibility(boolean dashboardProjectGraphVisibility) {
        if (this.dashboardProjectGraphVisibility != dashboardProjectGraphVisibility) {
            setDirty();
            this.dashboardProjectGraphVisibility = dashboardProjectGraphVisibility;
        }
    }
    
    public boolean getDashboardProjectGraphVisibility() {
        return dashboardProjectGraphVisibility;
    }
    
    
    public void setDashboardWorkflowGraphVisibility(boolean dashboardWorkflowGraphVisibility) {
        if (this.dashboardWorkflowGraphVisibility != dashboardWorkflowGraphVisibility) {
            setDirty();
            this.dashboardWorkflowGraphVisibility = dashboardWorkflowGraphVisibility;
        }
    }
    
    public boolean getDashboardWorkflowGraphVisibility() {
        return dashboardWorkflowGraphVisibility;
    }
    
    
    public User getUser() {
       // The user is dereferenced once and cached in the transient field. With no handle, the
       // result is null.
       if (user == null && userHandle != null) {
           this.user = (User) userHandle.dereference();
       }
       
       return user;
    }
    
    
    /**
     * @return Returns the userRepoNames.
     */
    public UserRepoName[] getUserRepoNameArray() {
        // The result is a new array, so resizing or reordering it leaves the stored list
        // unchanged. The elements are the same objects.
        UserRepoName[] result = new UserRepoName[userRepoNames.size()];
        userRepoNames.toArray(result);
        
        return result;
    }
    
    
    /**
     * @param urn The UserRepoName to add to the userProfile.
     */
    public void addUserRepoName(UserRepoName urn) {
        if (urn != null) {
            // Null is ignored. The owner link is set, and the profile marked dirty, only when the
            // list accepts the element.
            if (this.userRepoNames.add(urn)) {
                setDirty();

                urn.setOwner(this);
            }
        }
    }
    
    
    /**
     * @param index The index of the UserRepoName to remove.
     */
    public void removeUserRepoName(int index) {
        // Out-of-range indexes are ignored silently. For example, index -1, or index 2 in a
        // two-element list, changes nothing.
        if (0 <= index && index < userRepoNames.size()) {
            if (userRepoNames.remove(index) != null) {
                setDirty();
            }
        }
    }
    
    
    /**
     * @return Returns the userCommunicationInfoList.
     */
    public UserCommunicationInfo[] getUserCommunicationInfoArray() {
        // A snapshot copy of the list in its current order, including entries for any medium.
        UserCommunicationInfo[] result = new UserCommunicationInfo[userCommunicationInfoList.size()];
        userCommunicationInfoList.toArray(result);
        
        return result;
    }
    
    
    /**
     * @param info The UserCommunicationInfo to add to the userProfile.
     */
    public void addUserCommunicationInfo(UserCommunicationInfo info) {
        // Appends without checking for an existing entry of the same medium. A duplicate added
        // here sits behind the first one, which getUserCommunicationInfo still returns.
        if (info != null) {
            if (this.userCommunicationInfoList.add(info)) {
                setDirty();

                info.setOwner(this);
            }
        }
    }
    
    
    /**
     * @param index The index of the UserCommunicationInfo to remove.
     */
    public void removeUserCommunicationInfo(int index) {
        // Same bounds rule as removeUserRepoName. The setters pass indexOf results, which are
        // always in range when the entry was found.
        if (0 <= index && index < userCommunicationInfoList.size()) {
            if (userCommunicationInfoList.remove(index) != null) {
                setDirty();
            }
        }
    }
    
    
    /**
     *  This gets the UserCommunicationInfo of
     *  the given notification medium.
     * @param mediumEnum A NotificationMediumEnum describing the type of message.
     * @return The UserCommunicationInfo for the given medium.
     */
    public UserCommunicationInfo getUserCommunicationInfo(NotificationMediumEnum mediumEnum) {
        UserCommunicationInfo result = null;
        
        // A null medium returns null without scanning the list.
        if (mediumEnum != null) {
            Iterator<UserCommunicationInfo> itr = userCommunicationInfoList.iterator();
            UserCommunicationInfo buffer;

            while (itr.hasNext()) {
                buffer = itr.next();

                // Linear scan that stops at the first entry whose medium matches.
                if (mediumEnum.equals(buffer.getNotificationMediumEnum())) {
                    result = buffer;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * @see Persistent#getMaterializedReferenceArray() 
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        // The result is the superclass's references plus the User, but only if the User is already
        // loaded. A profile whose handle has not been dereferenced adds nothing for the user.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(super.getMaterializedReferenceArray());
        
        helper.addIfNotNull(this.user);
        
        return helper.getArray();
    }
}
