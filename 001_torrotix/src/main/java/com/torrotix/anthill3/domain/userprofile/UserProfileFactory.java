/*
 * Reads and restores user profiles through the current UnitOfWork. The static getters resolve the
 * profile of the unit of work's user through getCurrent and fall back to fixed defaults when there
 * is no user: 10 dashboard rows, all dashboard graphs visible, and the JVM default time zone. The
 * instance methods restore profiles by id, all at once, for one user, or by repository and alias.
 * The last two run named GenericDelegate queries through executeDelegate.
 */
package com.torrotix.anthill3.domain.userprofile;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.TimeZone;

/**
 * Factory for UserProfiles.
 */
public class UserProfileFactory extends Factory {

    /**
     * Created once when the class loads; getInstance hands out this same object.
     */
    private static UserProfileFactory instance = new UserProfileFactory();

    /**
     * @return the instance
     */
    public static UserProfileFactory getInstance() {
        return instance;
    }
    
    /**
     * @return The active UserProfile for this UnitOfWork.
     */
    public static UserProfile getCurrent()
    throws PersistenceException {
        // Both the user and the profile come from UnitOfWork.getCurrent(), so callers need a
        // current unit of work.
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        User user = scope.getUser();
        // No user gives no profile, and each static getter below takes this null as its cue to
        // return a default.
        if (user == null) {
            return null;
        }
        
        return user.getUserProfile();
    }

    public static int getNumDashRows() throws PersistenceException {
        // getCurrent is called a second time to read the value, so the profile is looked up twice
        // when one exists.
        return getCurrent() == null ? 10 : getCurrent().getNumDashRows();
    }

    public static boolean getDashboardGraphVisibility() throws PersistenceException {
        return getCurrent() == null ? true : getCurrent().getDashboardGraphVisibility();
    }

    public static boolean getDashboardProjectGraphVisibility() throws PersistenceException {
        return getCurrent() == null ? true : getCurrent().getDashboardProjectGraphVisibility();
    }

    public static boolean getDashboardWorkflowGraphVisibility() throws PersistenceException {
        return getCurrent() == null ? true : getCurrent().getDashboardWorkflowGraphVisibility();
    }
    
    public static TimeZone getTimeZone() throws PersistenceException {
        // With no profile, the JVM default time zone is used instead.
        return getCurrent() == null ? TimeZone.getDefault() : getCurrent().getTimeZone();
    }

    public UserProfile[] restoreAll() 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        // The array is copied into a UserProfile[] so callers get the typed array; arraycopy
        // throws ArrayStoreException if any element is not a UserProfile.
        Persistent[] temp = scope.restoreAll(UserProfile.class);
        UserProfile[] result = new UserProfile[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        return result;
    }

    public UserProfile restore(Long id) 
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        UserProfile user = scope.restore(UserProfile.class, id);

        return user;
    }
    
    public UserProfile restoreForUser(User user)
    throws PersistenceException {
        UserProfile result = null;
        UnitOfWork scope = UnitOfWork.getCurrent();

        // A null user, or a user whose id is null, returns null without running a query; otherwise
        // the query receives the user's Long id.
        if (user != null && user.getId() != null) {
            GenericDelegate delegate = 
                new GenericDelegate(UserProfile.class, "restoreForUser", 
                        new Class[] {Long.class}, user.getId());
            
            result = (UserProfile) scope.executeDelegate(delegate);
        }
        
        return result;
    }
    
    public UserProfile[] restoreAllForRepositoryAlias(Repository repo, String alias)
    throws PersistenceException {
        // The parameter types Long and String line up with the repository id and alias that
        // follow, and the result is cast to UserProfile[].
        GenericDelegate delegate = new GenericDelegate(
                UserProfile.class,
                "restoreAllForRepositoryAlias",
                 new Class[] {Long.class, String.class},repo.getId(), alias);
         
        return (UserProfile[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
}
