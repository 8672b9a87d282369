/*
 * Runs a Derby network server and manages file-system backups of it. Start and stop ping the
 * server every 100 ms until it answers or goes silent, and record the outcome in a running flag. A
 * backup calls Derby's backup procedure into a directory named from the current second, stores a
 * history entry, then trims old backup directories to the configured maximum. Listing and deleting
 * map between backup dates and directory names through the same timestamp format.
 */
package com.torrotix.anthill3.services.database;

import com.torrotix.anthill3.domain.InitializationException;
import com.torrotix.anthill3.domain.db.DatabaseHistory;
import com.torrotix.anthill3.domain.db.DatabaseVersion;
import com.torrotix.anthill3.domain.db.DatabaseVersionFactory;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyDatabaseService extends DatabaseService {

    /**
     * System property naming the host the server binds to; localhost is used when it is unset.
     */
    private static final String DERBY_BIND_HOST_PROPERTY = "anthill3.derby.bind.host";
    
    /**
     * Each poll waits 100 ms, so start allows roughly 20 seconds and stop roughly 5 seconds.
     */
    private static final int MAX_START_RETRY = 200;
    private static final int MAX_STOP_RETRY  =  50;

    /**
     * getBackUps parses directory names with this format and deleteBackUp rebuilds them with it.
     * Changing it breaks the mapping to existing backup directories.
     */
    private static final String BACKUP_DIR_FORMAT = "yyyy-MM-dd_HH-mm-ss";
    private static final String BACKUP_NAME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    private InetAddress address = null;
    private int port = 11366;
    private NetworkServerControl serverControl = null;
    /**
     * Set true once a ping succeeds after start, and false when stop sees a ping fail. stop does
     * nothing while it is false.
     */
    private boolean isRunning = false; 
    
    protected DerbyDatabaseService() throws Exception {
        this(11366);
    }

    protected DerbyDatabaseService(int port) throws Exception {
        // The bind host is resolved here, so an unknown host name fails construction, which
        // getInstance turns into a runtime error.
        address = InetAddress.getByName(System.getProperty(DERBY_BIND_HOST_PROPERTY, "localhost"));
        this.port = port;
        serverControl = new NetworkServerControl(address, this.port);
    }


    public synchronized void startDatabase() throws Exception {
        serverControl.start(null);
        
        int count = 0;
        // Each failed ping counts as one retry and the first success ends the loop, so startup
        // gives up after 200 failures.
        while (!isRunning && count < MAX_START_RETRY) {
            try {
                try { Thread.sleep(100);} catch (InterruptedException ie) {/*bah, just moreSleep*/}
                serverControl.ping();
                isRunning = true;
            }
            catch (Exception e) {
                count ++;
            }
        }
        
        if (!isRunning) {
            throw new InitializationException("Could not start database on " + address + " port " + port + "!");
        }
        log.info("Database is running on host: " + address + " port: " + port + " !");
    }


    public synchronized void stopDatabase() throws Exception {
        if (isRunning) {
            serverControl.shutdown();
            
            int count = 0;
            // The reverse of start: each ping that still answers counts as a retry, and the first
            // failing ping is taken to mean the server is down.
            while (isRunning && count < MAX_STOP_RETRY) {
                try {
                    try { Thread.sleep(100);} catch (InterruptedException ie) {/*bah, just more sleep*/}
                    serverControl.ping();
                    count ++;
                }
                catch (Exception e) {
                    // Must be off now
                    isRunning = false;
                }
            }
            
            if (isRunning) {
                throw new Exception("Could not shutdown database on " + address + " port " + port + "!");
            }
        }
    }


    public synchronized DatabaseBackUp backUpDatabase() throws Exception {
        DatabaseBackUp backUp = new DatabaseBackUp();
        backUp.setBackUpDate(new Date());

        DataSource ds = (DataSource) SpringSupport.getInstance().getBean("baseDataSource");

        Connection conn = ds.getConnection();
        CallableStatement stmt = null;
        

        SimpleDateFormat df = new SimpleDateFormat(BACKUP_DIR_FORMAT);
        String timestamp = df.format(backUp.getBackUpDate());

        df = new SimpleDateFormat(BACKUP_NAME_FORMAT);
        backUp.setName(df.format(backUp.getBackUpDate()));

        // The path is relative to the process working directory, with one subdirectory per second.
        // Two backups in the same second share a directory name.
        String backupdirectory = "../var/db/backup/" + timestamp;

        log.info("Starting Derby Database back-up....");
        try {
            stmt = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
            stmt.setString(1, backupdirectory);
            stmt.execute();
            // Closing and nulling both here lets the finally block skip them, while any later
            // failure still passes through the finally block with nothing left to close.
            stmt.close();
            stmt = null;
            conn.close();
            conn = null;
            
            
            log.info("Derby Database Back-up successful " + backupdirectory);
            
            DatabaseVersion dbVersion = DatabaseVersionFactory.getInstance().restore();
            
            DatabaseHistory backupHistory = new DatabaseHistory(true);
            backupHistory.setDate(new Date());
            backupHistory.setDescription("Backed up the database as backup " + backUp.getName() + " at version " + dbVersion.getVersion());
            // Needs a current unit of work with a user. A failure from here on is logged and
            // rethrown even though the backup directory has already been written.
            backupHistory.setUsername(UnitOfWork.getCurrent().getUser().getName());
            backupHistory.store();
            
            // delete old backups if above max count
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            
            // A maximum of zero or less turns trimming off.
            if (settings.getMaxBackups() > 0) {
                DatabaseBackUp[] backups = getBackUps();
                // oldest first, so the oldest ones are deleted
                Arrays.sort(backups, new DatabaseBackUp.DatabaseBackUpComparator());
                
                if (backups.length > settings.getMaxBackups()) {
                    // Deletes the (length minus maximum) oldest entries. For example, 7 backups
                    // with a maximum of 5 deletes indices 0 and 1.
                    for (int i = 0; i < ((backups.length)-(settings.getMaxBackups())); i++) {
                        deleteBackUp(backups[i]);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error backing up the database", e);
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }

    return backUp;
    }


    /**
     * Treats each subdirectory of the backup folder as a backup, dated by parsing its name; a name
     * that does not match the format makes parse throw. Plain files are skipped, and a missing
     * folder gives an empty array.
     */
    public synchronized DatabaseBackUp[] getBackUps() throws Exception {
        List backUps = new ArrayList();

        File backUpsDir = new File("../var/db/backup");
        File[] backUpDirs = backUpsDir.listFiles();
        
        if (backUpDirs != null) {
            SimpleDateFormat df = new SimpleDateFormat(BACKUP_DIR_FORMAT);
            SimpleDateFormat nameFormat = new SimpleDateFormat(BACKUP_NAME_FORMAT);
            
            for (int i = 0; i < backUpDirs.length; i++) {
                if (backUpDirs[i].isDirectory()) {
                    DatabaseBackUp backUp = new DatabaseBackUp();
                    backUp.setBackUpDate(df.parse(backUpDirs[i].getName()));
                    backUp.setName(nameFormat.format(backUp.getBackUpDate()));
                    backUps.add(backUp);
                }
            }
        }
        return (DatabaseBackUp[]) backUps.toArray(new DatabaseBackUp[backUps.size()]);
    }


    public synchronized void deleteBackUp(DatabaseBackUp backUp) throws Exception {
        // A null backup is ignored.
        if (backUp != null) {
            SimpleDateFormat df = new SimpleDateFormat(BACKUP_DIR_FORMAT);
            
            // The directory is found from the date alone, so the name field plays no part in which
            // backup is removed.
            String backUpDirName = df.format(backUp.getBackUpDate());
            File backUpsDir = new File("../var/db/backup");
            File backUpDir = new File(backUpsDir, backUpDirName);
    
            if (backUpDir.exists()) {
                FileUtils.deleteFile(backUpDir);
            }
        }
    }


    public synchronized void restoreBackUp(DatabaseBackUp backUp) throws Exception {
    }

}
