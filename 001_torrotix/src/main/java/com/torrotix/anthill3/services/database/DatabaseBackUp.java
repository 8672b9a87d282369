/*
 * Holds a database backup's display name and timestamp, plus a comparator that orders backups by
 * timestamp so callers can sort them oldest first. The date is cloned on both set and get, so no
 * Date held by a caller can change the stored timestamp.
 */
package com.torrotix.anthill3.services.database;

import java.util.Comparator;
import java.util.Date;

public class DatabaseBackUp {

    private String name;
    private Date backUpDate;

    public static class DatabaseBackUpComparator implements Comparator<DatabaseBackUp> {

        public int compare(DatabaseBackUp databaseBackUp1, DatabaseBackUp databaseBackUp2) {
            // Null backups sort before non-null ones, and two nulls compare as equal.
            if (databaseBackUp1 == null && databaseBackUp2 != null) {
                return -1;
            }
            else if (databaseBackUp1 != null && databaseBackUp2 == null) {
                return 1;
            }
            else if (databaseBackUp1 == null && databaseBackUp2 == null) {
                return 0;
            }

            Date databaseBackUp1Date = databaseBackUp1.getBackUpDate();
            Date databaseBackUp2Date = databaseBackUp2.getBackUpDate();
            
            // The same nulls-first rule applies to the dates, so a backup with no date sorts ahead
            // of any dated one.
            if (databaseBackUp1Date == null && databaseBackUp2Date != null) {
                return -1;
            }
            else if (databaseBackUp1Date != null && databaseBackUp2Date == null) {
                return 1;
            }
            else if (databaseBackUp1Date == null && databaseBackUp2Date == null) {
                return 0;
            }
            
            return databaseBackUp1Date.compareTo(databaseBackUp2Date);
        }

    }

    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBackUpDate() {
        return backUpDate == null ? null : (Date) backUpDate.clone();
    }

    public void setBackUpDate(Date backUpDate) {
        this.backUpDate = backUpDate == null ? null : (Date) backUpDate.clone();
    }

}
