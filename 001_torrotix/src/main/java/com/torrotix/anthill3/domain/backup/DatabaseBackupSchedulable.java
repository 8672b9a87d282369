/*
 * Fixed schedulable task, always id 1, that backs up the database and then prunes old backups down
 * to the maximum count in the server settings. It keeps no schedule or context of its own and
 * reports itself as always active. run logs every Exception instead of throwing it, so a failed
 * backup or deletion never escapes to the caller.
 */
package com.torrotix.anthill3.domain.backup;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.schedule.Schedulable;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.services.database.DatabaseBackUp;
import com.torrotix.anthill3.services.database.DatabaseService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class DatabaseBackupSchedulable extends AbstractPersistent implements Schedulable {
    
	private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(DatabaseBackupSchedulable.class);
    
    /**
     * CTOR
     */
    DatabaseBackupSchedulable() {
        // Passes false as isNew and pins the id to 1, the same id DatabaseBackupSchedulableFactory
        // restores.
        super(false);
        setId(1l);
    }
    
    
    public void setSchedule(Schedule schedule)
            throws PersistenceException {
        // the schedule is not stored on this object
    }

    
    public Schedule getSchedule() throws PersistenceException {
        // the schedule is not stored on this object
        return null;
    }
    
    
    public String getDescription() {
        return "Scheduled Database Backup";
    }
    
    
    public void prepare(Map context) {
        // do nothing
    }
    
    
    public boolean isActive() {
        return true;
    }
    
    
    public void run() {
        try {
        	DatabaseService databaseService = DatabaseService.getInstance();
        	
        	// back up the database
            databaseService.backUpDatabase();
            
            // attempt to delete old backups (if there is a max)
            int maxBackups = ServerSettingsFactory.getInstance().restore().getMaxBackups();
            // Zero or a negative value disables pruning.
            if (maxBackups > 0) {
	            DatabaseBackUp[] backups = databaseService.getBackUps();
	            if (backups != null && maxBackups < backups.length) {
					// Sorting with the comparator reversed puts the entries to keep first;
					// example: with maxBackups 3 and five backups, indexes 3 and 4 are deleted.
					Arrays.sort(backups, Collections.reverseOrder(new DatabaseBackUp.DatabaseBackUpComparator()));
	            	for (int i=maxBackups; i<backups.length; i++) {
	            		// Each deletion has its own try, so one failure is logged and the
	            		// remaining deletions still run.
	            		try {
	            			databaseService.deleteBackUp(backups[i]);
	            		} catch (Exception e) {
	            			log.error("Error occurred during a scheduled database backup deletion", e);
	            		}
	            	}
	            }
            }
            
        } catch (Exception e) {
            // Also reached when the backup itself fails, in which case no pruning happens.
            log.error("Error occurred during a scheduled database backup", e);
        }
    }
}
