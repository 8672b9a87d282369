/*
 * Keeps the server's running view of installed licences: which are accepted, what they allow in
 * total, and whether usage is over those totals. Stored licences are restored through
 * AnthillLicenseFactory, checked by validateLicense, and folded by doIncludeLicense into shared
 * fields such as id sets, summed seat counts, product and type flags, and user ignore lists.
 * isLicensed and isOnlySignedPlugins load this state on first use, and isLicensed rebuilds it
 * through reload once it is older than twelve hours. Adding, removing or inactivating a licence
 * also triggers reload. After each load or reload, validateLimits compares committer, relay and
 * distributed-server usage with the totals, and validateExpireTime flags licences expiring within
 * thirty days.
 */
package com.torrotix.anthill3.services.license;

import com.torrotix.license.LicenseReaderFlatFile;
import com.torrotix.license.LicenseValidationException;
import com.torrotix.license.License;
import com.torrotix.anthill3.domain.agentrelay.AgentRelay;
import com.torrotix.anthill3.domain.agentrelay.AgentRelayFactory;
import com.torrotix.anthill3.domain.agentrelay.AgentRelayLicenseException;
import com.torrotix.anthill3.domain.announcements.Announcement;
import com.torrotix.anthill3.domain.announcements.Priority;
import com.torrotix.anthill3.domain.announcements.UserAnnouncement;
import com.torrotix.anthill3.domain.distribution.DistributedServer;
import com.torrotix.anthill3.domain.distribution.DistributedServerFactory;
import com.torrotix.anthill3.domain.distribution.DistributedServerLicenseException;
import com.torrotix.anthill3.domain.distribution.PrimaryDistributedServerActivationException;
import com.torrotix.anthill3.domain.license.AnthillLicense;
import com.torrotix.anthill3.domain.license.AnthillLicenseFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.repositoryusers.RepositoryCommitter;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.helpers.DateHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.UserLookup;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.repositoryusers.RepositoryUsersService;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * LicenseService that is used server side.
 */
public class LicenseServiceServer extends LicenseService {
    /**
     * The logger is named after the parent LicenseService class, so messages from here share that
     * category.
     */
    private static final Logger log = Logger.getLogger(LicenseService.class.getName());

    /**
     * Age after which isLicensed rebuilds state: 1000*60*60*12 = 43,200,000 ms, twelve hours. The
     * product fits in an int before it is widened to long.
     */
    private static final long CHECK_PERIOD_MS = 1000 * 60 * 60 * 12;

    /**
     * One day in ms (86,400,000), used to turn the grace-period remainder into whole days.
     */
    private static final long DAY_MS = 1000 * 60 * 60 * 24;

    /**
     * Thirty days. It serves both as the look-ahead window for expiry warnings and as the length
     * of the committer-limit grace period.
     */
    private static final int EXP_ANNOUNCE_DAY = 30;

    /**
     * validateLicense rejects licences whose getLicenseVersion is below this.
     */
    private static final int LICENSE_VERSION_REQUIREMENT = 2;
    
    /**
     * Ids of the licences currently included. reload rebuilds state only from the ids held here,
     * and addLicense rejects any id already in it.
     */
    private Set<Long> idSet = new HashSet<Long>();
    
    /**
     * Ids marked inactive. validateLicense rejects these, so they drop out at the next reload;
     * only removeLicense takes entries out again.
     */
    private Set<Long> inactiveIdSet = new HashSet<Long>();

    /**
     * The included licence objects, scanned by isOnlySignedPlugins.
     */
    private Set<AnthillLicense> licenseSet = new HashSet<AnthillLicense>();

    // usage related
    private Map<String, Date> ignoreUser2date = new HashMap<String, Date>();

    /**
     * Committer names left out of seat counts whatever their commit dates, merged from every
     * included licence.
     */
    private Set<String> alwaysIgnoreUserSet = new HashSet<String>();

    /**
     * Sum of getAgentCount over included licences. This and the three counts below return to zero
     * in reset and grow with each doIncludeLicense.
     */
    private int agentCount = 0;

    private int licensedCommitterCount = 0;

    private int relayCount = 0;

    private int distWebCount = 0;
    
    /**
     * Days without a commit after which a committer stops using a seat. It starts at 90 and only
     * shrinks, since doIncludeLicense keeps the minimum and reset does not touch it.
     */
    private int committerStaleDays = 90;

    /**
     * Time of the last load or reload in ms. The value 0 means state was never loaded, which sends
     * isLicensed and isOnlySignedPlugins to load.
     */
    private long lastChecked = 0;

    /**
     * Product flags: doIncludeLicense sets each on an exact product-name match, and reset clears
     * them.
     */
    private boolean hasBuildServerLicense = false;

    private boolean hasALAServerLicense = false;

    private boolean hasDistributedWebServerLicense = false;
    
    // only false if there is not a single valid license
    private boolean isWithinLicensedPeriod = false;

    // certain actions will make this true
    private boolean isWithinGracePeriod = false;
    
    // only has meaning when withinGracePeriod is true
    private int gracePeriodDaysRemaining = 0;
    
    // if there are over license limits then this is true
    private boolean overUserLimit = false;

    /**
     * Licence-type flags: doIncludeLicense sets each on an exact type-name match, and reset clears
     * them.
     */
    private boolean hasOpenSourceLicense = false;

    private boolean hasEvaluationLicense = false;

    private boolean hasProductionLicense = false;

    /**
     * validateExpireTime sets this when any stored licence expires within thirty days. Only reset
     * or setIsNearingExp clears it.
     */
    private boolean isNearingExp = false;

    /**
     * The licences found by the last validateExpireTime run, formatted by getExpiringLicenses.
     */
    private AnthillLicense[] expiringLicenses = new AnthillLicense[0];
    
    /**
     * Both come from the most recently included licence. Once customerId is set, validateLicense
     * rejects licences with a different customer id; reload clears both before restoring.
     */
    private Long customerId;
    private String licensee;
    
    private LicenseServiceServer() {
    }

    /**
     * Loads on the first call, otherwise rebuilds when the last check is older than twelve hours,
     * then answers true if either flag is set. A PersistenceException from reload goes out through
     * throwRuntime, so callers see an unchecked exception. For example, a lastChecked thirteen
     * hours old triggers reload before the flags are read.
     */
    public synchronized boolean isLicensed() {
        boolean result = false;

        long currentTime = System.currentTimeMillis();

        if (lastChecked == 0) {
            load();
        }
        else if (lastChecked < currentTime - CHECK_PERIOD_MS) {
            try {
                reload();
            }
            catch (PersistenceException e) {
                e.throwRuntime();
            }
        }

        // isWithinLicensedPeriod becomes true as soon as one licence passes validation, so the
        // grace flag only changes the answer when no licence is included.
        if (isWithinLicensedPeriod || isWithinGracePeriod) {
            result = true;
        }

        return result;
    }

    /**
     * Only signed plugins are accepted unless an included license allows unsigned ones.
     */
    public synchronized boolean isOnlySignedPlugins() {
        // Uses the same lazy first load as isLicensed but never reloads. It returns false as soon
        // as one included licence allows unsigned plugins, and true when no licences are included.
        if (lastChecked == 0) {
            load();
        }
        for (AnthillLicense license : licenseSet) {
            if (license.isAllowUnsignedPlugins()) {
                return false;
            }
        }
        return true;
    }

    public boolean isWithinGracePeriod() {
        // Reflects the last validateUserLimit run; no load is triggered here.
        return isWithinGracePeriod;
    }
    
    /**
     * @return 
     *          a warning message if there is a problem (certain actions will have consequences), otherwise null
     */
    public String getLicenseWarning() {
        String warning = null;
        // Only the committer-limit state produces a warning. Relay and distributed-server overruns
        // are reported through announcements instead.
        if (overUserLimit) {
            warning = "The number of users has exceeded the license limit";
        }
        return warning;
    }
    
    /**
     * @return
     *          the number of remaining grace period days (highly correlated to the warning)
     */
    public int getGracePeriodDaysRemaining() {
        // Set by validateUserLimit. It stays 0 unless the committer limit is exceeded within the
        // grace window.
        return gracePeriodDaysRemaining;
    }
    
    public synchronized String getLicensee() {
        return this.licensee;
    }

    public synchronized Long getCustomerId() {
        return this.customerId;
    }

    /**
     * @return the isNearingExp
     */
    public synchronized boolean isNearingExp() {
        return isNearingExp;
    }

    public synchronized void setIsNearingExp(boolean isNearingExp) {
        // The next load or reload overrides this, because reset clears it and validateExpireTime
        // may set it again.
        this.isNearingExp = isNearingExp;
    }
    
    /**
     * @return the expiringLicenses
     */
    public synchronized String[] getExpiringLicenses() {
        // Builds one line per expiring licence and leaves out each part whose value is null. Parts
        // are joined as "License id: 7- Product: X- Expires: ..." with no space before each dash.
        String[] licenses = new String[expiringLicenses.length];
        for (int i = 0; i < expiringLicenses.length; i++) {
            StringBuilder license = new StringBuilder();
            if (expiringLicenses[i].getId() != null) {
                license.append("License id: ");
                license.append(expiringLicenses[i].getId());
            }
            if (expiringLicenses[i].getLicenseProduct() != null) {
                license.append("- Product: ");
                license.append(expiringLicenses[i].getLicenseProduct());
            }
            if (expiringLicenses[i].getExpiration() != null) {
                license.append("- Expires: ");
                license.append(expiringLicenses[i].getExpiration());
            }
            licenses[i] = license.toString();
        }
        return licenses;
    }

    public synchronized boolean hasBuildServerLicense() {
        return hasBuildServerLicense;
    }

    public synchronized boolean hasALAServerLicense() {
        return hasALAServerLicense;
    }

    public boolean hasDistributedWebServerLicense() {
        return hasDistributedWebServerLicense;
    }

    public synchronized boolean hasProductionLicense() {
        return hasProductionLicense;
    }

    public synchronized boolean hasEvaluationLicense() {
        return hasEvaluationLicense;
    }

    public synchronized boolean hasOpenSourceLicense() {
        return hasOpenSourceLicense;
    }

    public synchronized boolean isUsingEvaluationLicense() {
        // Evaluation counts only when no production or open-source licence is included, so a
        // server holding both evaluation and production licences reports false.
        return (!hasProductionLicense && !hasOpenSourceLicense) && hasEvaluationLicense;
    }

    public synchronized int getLicensedAgentCount() {
        return agentCount;
    }

    public synchronized int getLicensedRepositoryUserCount() {
        return licensedCommitterCount;
    }

    public int getLicensedRelayServerCount() {
        return relayCount;
    }

    public int getLicensedDistributedWebServerCount() {
        return distWebCount;
    }

    public synchronized int getCommittersUsingSeatsCount() {
        // Recomputes the committer list on every call; nothing is cached.
        return getCommittersUsingSeats().length;
    }
    
    public int getCommitterStaleDays() {
        return committerStaleDays;
    }

    public synchronized int getAgentLicensesUsed() {
        // Usage figures come from live queries, not from the licence state, so they can change
        // without a reload.
        return AgentManager.getInstance().getCurrentNumberOfConfiguredAgents();
    }

    public int getRelayServerLicensesUsed() {
        try {
            // Counts active relays by restoring them all. The checked PersistenceException is
            // wrapped as PersistenceRuntimeException.
            return AgentRelayFactory.getInstance().restoreAllActive().length;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    public int getDistributedWebServerLicensesUsed() {
        try {
            // The main distributed server is left out of the count, so it never uses a
            // distributed-server licence.
            return DistributedServerFactory.getInstance().restoreAllActiveExceptMain().length;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    public synchronized Long[] getLicenseIdArray() {
        // Copies the ids into a new array, so callers cannot change idSet through the result.
        Long[] result = new Long[idSet.size()];
        idSet.toArray(result);
        return result;
    }

    /**
     * Parses the string into a new licence and rejects it if it is invalid or its id is already
     * included. It then includes and announces the licence, stores and commits it, and reloads,
     * returning the new id. A current UnitOfWork is required.
     */
    public synchronized Long addLicense(String licenseStr) throws IllegalStateException, PersistenceException {
        Long result = null;

        AnthillLicense license = new AnthillLicense(true);
        license.setLicense(licenseStr);

        if (!license.isLicenseValid()) {
            throw new IllegalStateException("License is invalid.  It is probably malformed, or for a different product");
        }

        // Duplicates are rejected here because validateLicense checks only the inactive set, and
        // includeLicense would skip a known id without any error.
        if (idSet.contains(license.getId())) {
            throw new IllegalStateException("License already loaded with the same ID: " + license.getId());
        }

        // Runs the full validation (product, version, customer id, expiry) and adds the licence's
        // totals before the announcement is fired.
        includeLicense(license);

        try {
            LicenseEventManager.getInstance().fireLicenseAnnounced();
        }
        catch (IOException ioe) {
            // backout state if the license is already used on the network.
            excludeLicense(license);
            throw new IllegalStateException("License already loaded on the network with the same ID: " + license.getId());
        }

        // reload restores each id in idSet through the factory and rebuilds all totals from those
        // copies, so the new licence is persisted first.
        UnitOfWork uow = UnitOfWork.getCurrent();
        license.store();
        uow.commit();

        // reload also reruns the limit and expiry checks against the new totals.
        reload();

        result = license.getId();

        return result;
    }

    /**
     * Marks the stored licence deleted and commits, then drops it from the in-memory sets and
     * rebuilds. An id the factory cannot restore is ignored. A licence that is stored but not
     * included is still deleted, and excludeLicense then does nothing.
     */
    public synchronized void removeLicense(Long licenseId) throws IllegalStateException, PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        AnthillLicenseFactory factory = AnthillLicenseFactory.getInstance();
        AnthillLicense license = factory.restore(licenseId);
        if (license != null) {
            license.setDeleted();
            uow.commit();
            excludeLicense(license);
            //also remove from inactive list if there.
            inactiveIdSet.remove(licenseId);
        }
    }
    
    /**
     * Acts only on an included id. The id is added to inactiveIdSet, so during reload
     * validateLicense rejects it. It then leaves idSet and stops counting, and reload throws that
     * IllegalStateException once the other licences are restored.
     */
    public synchronized void markLicenseInactive(Long licenseId) throws IllegalStateException, PersistenceException {
        UnitOfWork.getCurrent();

        AnthillLicenseFactory factory = AnthillLicenseFactory.getInstance();
        if (idSet.contains(licenseId)) {
            AnthillLicense license = factory.restore(licenseId);
            //inactive means license is valid, but should not be used for anything.
            license.setInactive(true);
            inactiveIdSet.add(licenseId);
            reload();
        }
    }

    /**
     * True only for ids marked through markLicenseInactive and not since removed by removeLicense.
     */
    public synchronized boolean isLicenseInactive(Long licenseId) {
        boolean result = false;
        
        if (inactiveIdSet.contains(licenseId)) {
            result = true;
        }
        
        return result;
    }

    /**
     * Returns null when the stored licence passes validateLicense, otherwise the message of
     * whatever was thrown, which is also logged. If the factory returns null the reason is
     * "License is null!". An already included licence passes, since only the inactive set is
     * checked for ids.
     */
    public String getLicenseInvalidReason(Long licenseId) {
        String reason = null;

        try {
            AnthillLicense license = AnthillLicenseFactory.getInstance().restore(licenseId);
            validateLicense(license);
        }
        catch (Exception e) {
            log.error(e, e);
            reason = e.getMessage();
        }

        return reason;
    }

    /**
     * @return a list of committers who are above the fold for the number of seats credit - by specifying the stale days an\or ignore
     *         list
     */
    public synchronized RepositoryCommitter[] getCommittersUsingSeats() {
        // A committer uses a seat only if three conditions all hold. The name is not on the
        // always-ignore list. The last commit is no earlier than committerStaleDays ago. The name
        // is either not on the timed ignore list or committed after its ignore date. For example,
        // with 90 stale days a commit 100 days ago is excluded, while a name ignored from day D
        // counts again after a commit later than D within the window.
        RepositoryUsersService service = RepositoryUsersService.getInstance();
        Calendar windowStart = Calendar.getInstance();
        // The window starts at now minus committerStaleDays calendar days. A commit exactly at
        // that instant still counts, because the test is "not before".
        windowStart.add(Calendar.DATE, -this.committerStaleDays);
        Date ignoreUsersPrior = windowStart.getTime();
        List committerList = new ArrayList();
        RepositoryCommitter[] committerArray = service.getCommitterArrayByName();
        
        for (RepositoryCommitter committer : committerArray) {
            // Analyze if the user should be included in the list of users that are using seats
            // @formatter:off
            if (!alwaysIgnoreUserSet.contains(committer.getName())
                    && !committer.getLastCommitDate().before(ignoreUsersPrior)
                    && (!ignoreUser2date.containsKey(committer.getName())
                            || committer.getLastCommitDate().after(ignoreUser2date.get(committer.getName())))) {
                // @formatter:on
                committerList.add(committer);
            }
        }
        
        return (RepositoryCommitter[]) committerList.toArray(new RepositoryCommitter[committerList.size()]);
    }
    
    public License decryptLicense(String licenseStr) throws LicenseValidationException, GeneralSecurityException, IOException {
        // Parses the licence text line by line through LicenseReaderFlatFile, passing it the DSA
        // public key and the SHA1withDSA algorithm name.
        LicenseReaderFlatFile licenseReader = new LicenseReaderFlatFile(getTorrotixPublicKey(), "SHA1withDSA");
        return licenseReader.read(new LineNumberReader(new StringReader(licenseStr)));
    }

    private PublicKey getTorrotixPublicKey() throws GeneralSecurityException, IOException {
        // The key file path is relative, so it resolves against the process working directory. A
        // missing file throws FileNotFoundException, which is an IOException.
        FileInputStream fin = new FileInputStream("../conf/server/torrotix.key");

        try {
            ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
            byte[] readBytes = new byte[128];
            int bytesRead = 0;
            // Reads in 128-byte chunks until read returns -1, so a key file of any length is
            // collected whole.
            while ((bytesRead = fin.read(readBytes)) > -1) {
                keyBytes.write(readBytes, 0, bytesRead);
            }
    
            // The bytes must be an X.509-encoded DSA public key; other content makes
            // generatePublic throw an InvalidKeySpecException.
            X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(keyBytes.toByteArray());
            KeyFactory factory = KeyFactory.getInstance("DSA");
    
            return factory.generatePublic(publicSpec);
        } finally {
            // Close failures are logged rather than thrown, so they do not replace the returned
            // key or an exception already in flight.
            try {
                fin.close();
            }
            catch (IOException e) {
                log.warn("Unable to close input stream: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Checks in this order and throws IllegalStateException at the first failure: null, invalid,
     * inactive id, unsupported product, version below 2, a customer id different from the one
     * held, then expiry.
     */
    private synchronized void validateLicense(AnthillLicense license) throws IllegalStateException {
        if (license == null) {
            throw new IllegalStateException("License is null!");
        }

        if (!license.isLicenseValid()) {
            throw new IllegalStateException("License is invalid!");
        }

        // tests can come from many places
        if (inactiveIdSet.contains(license.getId())) {
            throw new IllegalStateException("License already loaded with the same ID: " + license.getId());
        }

        if (!AnthillLicense.VALID_LICENSE_PRODUCT_TYPES.contains(license.getLicenseProduct())) {
            throw new IllegalStateException("License Product not supported by this version of Anthill: " 
                    + license.getLicenseProduct());
        }

        if (license.getLicenseVersion() < LICENSE_VERSION_REQUIREMENT) {
            throw new IllegalStateException("License does not work with this version of Anthill. Please contact support for a new license.");
        }
        
        // The customer check is skipped while customerId is null, so the first licence included
        // fixes it. For example, with customer 100 held, a licence for customer 200 is rejected;
        // after reload clears customerId, whichever licence is restored first sets it again.
        if ((customerId != null) && (license.getCustomerId() != customerId.longValue())) {
            throw new IllegalStateException("License has a conflicting customer identifier. Only licenses with the same customer identifier can be added to a server.");
        }

        if (license.isLicenseExpired()) {
            throw new IllegalStateException("License has expired!");
        }
    }

    private synchronized void includeLicense(AnthillLicense license) throws IllegalStateException {
        // Validation failures propagate to the caller. A valid licence whose id is already
        // included is skipped silently, so its counts are never added twice.
        validateLicense(license);

        if (!idSet.contains(license.getId())) {
            // One accepted licence is enough to mark the licensed period; only reset clears the
            // flag.
            isWithinLicensedPeriod = true;
            doIncludeLicense(license);
        }
    }

    // just add license to the different metrics
    private void doIncludeLicense(AnthillLicense license) {
        idSet.add(license.getId());
        licenseSet.add(license);

        // licensee and customerId take the values of whichever licence was included last.
        this.licensee = license.getLicensedTo();
        this.customerId = license.getCustomerId();
        
        Date licenseDate = license.getLicenseDate();
        // Keeps the minimum across licences. For example, 90 and a licence with 60 give 60, and a
        // later licence with 120 leaves 60.
        this.committerStaleDays = (license.getUserStaleDays() < this.committerStaleDays) ? license.getUserStaleDays() : this.committerStaleDays;

        // Limits add up across licences; for example, licences for 10 and 15 users give 25 seats.
        this.licensedCommitterCount += license.getUserCount();
        this.agentCount += license.getAgentCount();
        this.relayCount += license.getRelayServerCount();
        this.distWebCount += license.getDistributedWebServerCount();

        // add the ignore users to a map to access the greatest license date that is ignoring the particular user.
        String[] ignoreUserArray = license.getIgnoreUserArray();
        // For each timed-ignore name, the latest licence date among licences listing it wins.
        // getCommittersUsingSeats then counts that user again only after a commit newer than that
        // date.
        for (String element : ignoreUserArray) {
            if (ignoreUser2date.containsKey(element)) {
                Date ignoreDate = ignoreUser2date.get(element);

                if (ignoreDate.before(licenseDate)) {
                    ignoreUser2date.put(element, licenseDate);
                }
            }
            else {
                ignoreUser2date.put(element, licenseDate);
            }
        }

        String[] alwaysIgnoreArray = license.getUserIgnoreAlwaysArray();
        for (String element : alwaysIgnoreArray) {
            alwaysIgnoreUserSet.add(element);
        }

        String licenseProduct = license.getLicenseProduct();
        // Only exact matches of the three product names set a flag. Other or blank products still
        // add their counts but set no product flag.
        if ((licenseProduct != null) && (licenseProduct.trim().length() > 0)) {
            if ("AnthillPro ALA".equals(licenseProduct)) {
                hasALAServerLicense = true;
            }
            else if ("AnthillPro BMS".equals(licenseProduct)) {
                hasBuildServerLicense = true;
            }
            else if ("AnthillPro Distributed Server".equals(licenseProduct)) {
                hasDistributedWebServerLicense = true;
            }
        }

        String licenseType = license.getLicenseType();
        // Only exact matches of the three type names set a flag; any other value leaves all three
        // unchanged.
        if ((licenseType != null) && (licenseType.trim().length() > 0)) {
            if ("Production".equals(licenseType)) {
                hasProductionLicense = true;
            }
            else if ("Evaluation".equals(licenseType)) {
                hasEvaluationLicense = true;
            }
            else if ("Open-Source".equals(licenseType)) {
                hasOpenSourceLicense = true;
            }
        }
    }

    private synchronized void excludeLicense(AnthillLicense license) throws IllegalStateException, PersistenceException {
        // Does nothing for null or for a licence that is not included. Otherwise it removes the
        // licence and rebuilds through reload, because the sums, flags and ignore lists keep no
        // per-licence breakdown to subtract.
        if ((license != null) && idSet.contains(license.getId())) {
            idSet.remove(license.getId());
            licenseSet.remove(license);

            // just restore everything
            reload();
        }
    }

    private synchronized void reset() {
        // Clears the derived totals, flags and ignore lists. It leaves idSet, licenseSet,
        // licensee, customerId, committerStaleDays, expiringLicenses and lastChecked alone; reload
        // clears the id and licence sets itself after copying the ids.
        ignoreUser2date.clear();
        alwaysIgnoreUserSet.clear();

        agentCount = 0;
        licensedCommitterCount = 0;
        relayCount = 0;
        distWebCount = 0;

        hasBuildServerLicense = false;
        hasALAServerLicense = false;
        hasDistributedWebServerLicense = false;

        isWithinLicensedPeriod = false;
        isWithinGracePeriod = false;
        gracePeriodDaysRemaining = 0;
        overUserLimit = false;

        hasOpenSourceLicense = false; 
        hasEvaluationLicense = false;
        hasProductionLicense = false;

        isNearingExp = false;
    }

    private synchronized void load() {
        // Builds state from every stored licence rather than from idSet, running as the system
        // user. It creates a unit of work when none exists and closes it afterwards; otherwise it
        // swaps the current user and restores it in finally.
        User originalUser = null;
        UnitOfWork uow = null;
        try {
            if (UnitOfWork.hasCurrent() == false) {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
            }
            else {
                originalUser = UnitOfWork.getCurrent().getUser();
                UnitOfWork.getCurrent().setUser(UserFactory.getSystemUser());
            }

            // Set before restoring, so even a failed load counts as a check, and later isLicensed
            // calls take the twelve-hour reload path instead of loading again.
            lastChecked = System.currentTimeMillis();

            AnthillLicense[] licenseArray = AnthillLicenseFactory.getInstance().restoreAll();
            for (AnthillLicense element : licenseArray) {
                if (element != null) {
                    try {
                        // Adds to whatever state already exists, since load does not call reset.
                        // Each licence that fails validation, for example by being expired,
                        // inactive or for another customer, is skipped so the rest still load.
                        includeLicense(element);
                    }
                    catch (Exception e) {
                        // invalid licenses are skipped
                    }
                }
            }

            // The limit checks may store announcements and inactivate relay or distributed
            // servers, committing through the unit of work created or borrowed above.
            validateLimits();

            validateExpireTime();
        }
        catch (PersistenceException e) {
            // load declares no checked exception, so persistence failures leave as
            // PersistenceRuntimeException.
            throw new PersistenceRuntimeException(e);
        }
        finally {
            if (originalUser != null) {
                UnitOfWork.getCurrent().setUser(originalUser);
            }

            if (uow != null) {
                uow.close();
            }
        }
    }

    private synchronized void reload() throws PersistenceException, IllegalStateException {
        // Unlike load, restores only the ids already in idSet, so a stored licence whose id is not
        // there is not picked up here. It runs as the system user in the same way as load.
        boolean didWeCreateUOW = false;
        User originalUser = null;

        if (UnitOfWork.hasCurrent() == false) {
            UnitOfWork.create(UserFactory.getSystemUser());
            didWeCreateUOW = true;
        }
        else {
            originalUser = UnitOfWork.getCurrent().getUser();
            UnitOfWork.getCurrent().setUser(UserFactory.getSystemUser());
        }

        try {
            PersistenceException pe = null;
            IllegalStateException ise = null;

            reset();

            // reset the information from DB
            AnthillLicenseFactory factory = AnthillLicenseFactory.getInstance();
            // The ids are copied before idSet is cleared, and includeLicense then re-adds each one
            // that still validates.
            Long[] idArray = new Long[idSet.size()];
            idSet.toArray(idArray);

            idSet.clear();
            licenseSet.clear();
            lastChecked = System.currentTimeMillis();
            licensee = null;
            customerId = null;

            // Failures are remembered rather than thrown at once, so every restorable licence is
            // re-included first. The last PersistenceException is thrown, otherwise the last
            // IllegalStateException, and either one skips the limit and expiry checks.
            for (Long element : idArray) {
                try {
                    AnthillLicense tempLicense = factory.restore(element);
                    includeLicense(tempLicense);
                }
                catch (PersistenceException pex) {
                    pe = pex;
                }
                catch (IllegalStateException isex) {
                    ise = isex;
                }
            }

            // only hassle user if there were problems
            if (pe != null) {
                throw pe;
            }

            if (ise != null) {
                throw ise;
            }

            validateLimits();

            // warn users of nearing expiration licenses next
            validateExpireTime();
        }
        finally {
            // The unit of work is closed only if this call created it; otherwise the caller's user
            // is put back.
            if (didWeCreateUOW) {
                UnitOfWork.getCurrent().close();
            }
            else {
                if (originalUser != null) {
                    UnitOfWork.getCurrent().setUser(originalUser);
                }
            }
        }
    }

    private synchronized void validateExpireTime() throws PersistenceException {
        // Scans every stored licence from the factory, not only included ones, reading expiry text
        // as MM/dd/yyyy and skipping null dates. A licence is listed when now plus thirty days is
        // after its expiry, which also covers licences already expired. For example, expiry in 20
        // days is listed and expiry in 40 days is not.
        AnthillLicense[] licenseList = AnthillLicenseFactory.getInstance().restoreAll();

        List expiringLicenseList = new ArrayList();

        for (AnthillLicense license : licenseList) {
            Date expDate = DateHelper.toDate(license.getExpiration(), "MM/dd/yyyy");

            if (expDate != null) {
                Calendar nowCal = Calendar.getInstance();
                nowCal.add(Calendar.DATE, EXP_ANNOUNCE_DAY);

                if (nowCal.getTime().after(expDate)) {
                    StringBuilder warnBuilder = new StringBuilder();
                    warnBuilder.append("License id ");
                    warnBuilder.append(license.getLicenseId());
                    warnBuilder.append(" for product ");
                    warnBuilder.append(license.getLicenseProduct());
                    warnBuilder.append(" will expire on ");
                    warnBuilder.append(expDate);
                    warnBuilder.append(".");
                    log.warn(warnBuilder.toString());
                    isNearingExp = true;

                    expiringLicenseList.add(license);
                }
            }
        }
        // expiringLicenses is replaced on every run, while isNearingExp is only ever set to true
        // here.
        expiringLicenses = (AnthillLicense[]) expiringLicenseList.toArray(new AnthillLicense[0]);

        if (expiringLicenses.length > 0) {
            log.warn("Contact Acme Support to renew.");
        }
    }

    /**
     * Logs warning message about number of committers exceeding license.
     */
    private synchronized void validateLimits() throws PersistenceException {
        // RepositoryUsersExceeding -- This limitation has a 30 day grace period
        validateUserLimit();
        
        // RelayServerInstancesExceeding
        validateAgentRelayLimit();
        
        // DistributedWebServerLicensesExceeding
        validateDistributedWebLimit();
    }

    /**
     * Validates that there are not too many committers. When the value is exceeded for the first around of logins the system will
     * only warn, thereby providing a 30 day grace period.
     */
    private synchronized void validateUserLimit() {
        // The flags are cleared first so each run decides afresh. RepositoryUsersService keeps the
        // date the limit was first exceeded, so the grace window spans reloads and restarts of
        // this state.
        overUserLimit = false;
        isWithinGracePeriod = false;
        gracePeriodDaysRemaining = 0;
        
        int remainingCommitterSeats = getRemainingCommitterSeats();
        if (remainingCommitterSeats < 0) {
            overUserLimit = true;
            RepositoryUsersService service = RepositoryUsersService.getInstance();
            
            Date originalDateExceeded = service.getUserLimitExceeded();
            // The first run that finds an overrun records today and starts the grace period.
            if (originalDateExceeded == null) {
                service.setUserLimitExceeded(new Date());
                isWithinGracePeriod = true;
            }
            else {
                Calendar compareCal = Calendar.getInstance();
                compareCal.add(Calendar.DATE, -EXP_ANNOUNCE_DAY);
    
                // Recovers the committer count; for example, 25 licensed seats with -3 remaining
                // gives 28.
                int numberCurrentUsers = licensedCommitterCount - remainingCommitterSeats;
                // The grace window has ended once the first-exceeded date is more than thirty days
                // ago; the overrun is then only logged and grace stays false.
                if (compareCal.getTime().after(originalDateExceeded)) {
                    // just log the issue
                    StringBuilder fatalMessage = new StringBuilder();
                    fatalMessage.ensureCapacity(100);
                    fatalMessage.append("Number of committers (");
                    fatalMessage.append(numberCurrentUsers);
                    fatalMessage.append(") exceeds the license limit (");
                    fatalMessage.append(licensedCommitterCount);
                    fatalMessage.append(").");
                    log.fatal(fatalMessage.toString());
                    log.fatal("System is locked until more user licenses are added");
                    isWithinGracePeriod = false;
                }
                else {
                    Calendar expireCal = Calendar.getInstance();
                    expireCal.setTime(originalDateExceeded);
                    expireCal.add(Calendar.DATE, EXP_ANNOUNCE_DAY);
                    isWithinGracePeriod = true;
                    // Whole days left are rounded down, then one is added. For example, an overrun
                    // 10.5 days ago leaves 19.5 days, giving 19 + 1 = 20.
                    gracePeriodDaysRemaining = ((int) ((expireCal.getTimeInMillis() - System.currentTimeMillis()) / DAY_MS)) + 1;
                }
            }
        }
        else {
            RepositoryUsersService service = RepositoryUsersService.getInstance();
            Date originalDateExceeded = service.getUserLimitExceeded();
            // Once seats are back within the limit the stored date is cleared, so a later overrun
            // starts a fresh thirty-day window.
            if (originalDateExceeded != null) {
                service.setUserLimitExceeded(null);
            }
        }
    }

    private synchronized void validateAgentRelayLimit() throws PersistenceException {
        // When active relays exceed the licensed count, all users get an announcement and every
        // active relay is deactivated, not only the excess. For example, 3 active with 2 licensed
        // inactivates all 3. Usage is queried again for each use in the message.
        if (getRelayServerLicensesUsed() > getLicensedRelayServerCount()) {
            createSystemAnnouncement("Agent Relay Server license limit exceeded. Attempting to use '" 
                    + getRelayServerLicensesUsed()
                    + "' and only '" 
                    + getLicensedRelayServerCount() + "' licenses are available. " 
                    + "Some agents may be inaccessible until more " 
                    + "Agent Relay Server licenses are added.",
                    Priority.HIGH);
            inactivateAllAgentRelayInstances();
        }
    }

    private synchronized void validateDistributedWebLimit() throws PersistenceException {
        // Applies the same all-or-nothing rule to distributed servers other than the main one.
        if (getDistributedWebServerLicensesUsed() > getLicensedDistributedWebServerCount()) {
            createSystemAnnouncement("Distributed Server license limit exceeded.  Attempting to use '" 
                    + getDistributedWebServerLicensesUsed()
                    + "' and only '" 
                    + getLicensedDistributedWebServerCount() + "' licenses are available.  " 
                    + "All distributed servers have been inactivated and will remain " 
                    + "inaccessible until more Distributed Server " 
                    + "licenses are added.",
                    Priority.HIGH);
            inactivateAllDistributedWebInstances();
        }
    }

    /**
     * When there are too many relay servers, we just inactivate them all.
     * 
     * @throws PersistenceException
     */
    protected void inactivateAllAgentRelayInstances() throws PersistenceException {
        // Each relay is stored even when setActive threw, and all changes are committed together
        // at the end. A null array goes straight to the commit.
        AgentRelay[] agentRelayArray = AgentRelayFactory.getInstance().restoreAllActive();
        if (agentRelayArray != null) {
            for (AgentRelay agentRelay : agentRelayArray) {
                try {
                    agentRelay.setActive(false);
                }
                catch (AgentRelayLicenseException e) {
                    // should never get here
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn(e.toString());
                    }
                }
                agentRelay.store();
            }
        }

        UnitOfWork.getCurrent().commit();
    }

    /**
     * When there are too many distributed web servers, we just inactivate them all.
     * 
     * @throws PersistenceException
     */
    protected void inactivateAllDistributedWebInstances() throws PersistenceException {
        // Uses the same except-main query as the usage count, so the main server stays active.
        // Each server is stored even when setActive threw.
        DistributedServer[] distServerArray = DistributedServerFactory.getInstance().restoreAllActiveExceptMain();
        if (distServerArray != null) {
            for (DistributedServer distServer : distServerArray) {
                try {
                    distServer.setActive(false);
                }
                catch (PrimaryDistributedServerActivationException e) {
                    // should never get here
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn(e.toString());
                    }
                }
                catch (DistributedServerLicenseException e) {
                    // should never get here
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn(e.toString());
                    }
                }
                distServer.store();
            }
        }
    }

    protected void createSystemAnnouncement(String message, Priority priority) throws PersistenceException {

        // A null message or priority is rejected before anything is stored. One Announcement is
        // stored, then one UserAnnouncement for each user from UserLookup.getAll, all in a single
        // commit on the current unit of work.
        if (message == null) {
            throw new IllegalArgumentException("The parameter message must be non-null.");
        }
        if (priority == null) {
            throw new IllegalArgumentException("The parameter priority must be non-null.");
        }

        // Create the new announcement
        Announcement announcement = new Announcement();
        announcement.setMessage(message);
        announcement.setPriority(priority);
        announcement.setCreatedTime(new Date());
        announcement.store();

        // Give all users the announcement
        User[] users = UserLookup.getAll();
        for (User user : users) {
            UserAnnouncement userAnnouncement = new UserAnnouncement(true);
            userAnnouncement.setAnnouncement(announcement);
            userAnnouncement.setUser(user);
            userAnnouncement.store();
        }

        UnitOfWork.getCurrent().commit();
    }

    /**
     * @return remaining seats before hitting the limit
     */
    private synchronized int getRemainingCommitterSeats() {
        // Logs each seat-using committer's name at warn level, then returns licensed seats minus
        // users. For example, 25 seats and 28 users give -3, which validateUserLimit treats as
        // over the limit.
        RepositoryCommitter[] committerList = getCommittersUsingSeats();
        for (RepositoryCommitter committer : committerList) {
            log.warn(committer.getName());
        }
        int numberCommitters = committerList.length;

        // for logging
        if (numberCommitters > licensedCommitterCount) {
            StringBuilder warnBuilder = new StringBuilder();
            warnBuilder.append("Number of committers (");
            warnBuilder.append(numberCommitters);
            warnBuilder.append(") exceeds the license limit (");
            warnBuilder.append(licensedCommitterCount);
            warnBuilder.append(").");
            log.warn(warnBuilder.toString());
        }

        int remainingCommitterSeats = licensedCommitterCount - numberCommitters;
        return remainingCommitterSeats;
    }
}
