package com.torrotix.anthill3.services.license;

import com.torrotix.anthill3.domain.license.AnthillLicense;
import com.torrotix.anthill3.domain.license.AnthillLicenseFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.ServiceException;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.services.license.events.LicenseAnnounceEvent;
import com.torrotix.anthill3.services.license.events.LicenseDuplicateEvent;
import com.torrotix.anthill3.services.license.eventserver.EventMarshallingException;
import com.torrotix.anthill3.services.license.eventserver.LicenseEventListener;
import com.torrotix.anthill3.services.license.eventserver.LicenseEventServiceClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Manages Anthill licenses across multiple servers. 
 */
public class LicenseEventManager implements LicenseEventListener {
    private static final Logger log = Logger.getLogger(LicenseEventManager.class);

    private static LicenseEventManager instance = null; 
    
    /**
     * Gets an instance of the LicenseEventManager.  
     */
    
    public static LicenseEventManager getInstance() {
        if (instance == null) {
            throw new ServiceException("The LicenseEventManager is null, this should never occur!");
        }
        return instance;
    }
   
    /**
     * Start the handler.
     */
    public static synchronized void start(String sourceId, InetSocketAddress multicastAddress) {
        instance = new LicenseEventManager(sourceId, multicastAddress);
    }
    
    /**
     * Stop the handler.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance = null;
        }
    }
    
    /** 
     * Constructor.
     * @param sourceId The id for this host.
     * @param multicastAddress The multicast address for the LicenseEventServiceClient.
     */
    public LicenseEventManager(String sourceId, InetSocketAddress multicastAddress) {
        super();

        setSourceId(sourceId);
        setMulticastAddress(multicastAddress);
    }
    
    /**
     * Fires a license announce event with all of the current licenses on the server.
     */
    public void fireLicenseAnnounced() throws IOException {
        LicenseAnnounceEvent event = new LicenseAnnounceEvent();
        event.setSourceId(getSourceId());
        event.setLicenseIds(unbox(getLicenseIds()));

        try {
            getEventServiceClient().postEvent(event, getMulticastAddress());
        }
        catch (EventMarshallingException e) {
            if (log.isDebugEnabled()) {
                log.debug("Marshalling failed", e);
            }
        }
        catch (IOException e) {
            log.error("Sending license announce event failed: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Sending license announce event failed (stacktrace)", e);
            }
        }
    }

    /**
     * Handles a license event. 
     */
    public void licenseAnnounced(LicenseAnnounceEvent event) {
        try {
            UnitOfWork uow = newUnitOfWork();

            try {
                // If the event was not created by this host, handle it. 
                if (!getSourceId().equals(event.getSourceId())) {
                    List<Long> localIds = getLicenseIds();
                    List<Long> remoteIds = box(event.getLicenseIds());
                    
                    List<Long> duplicates = findDuplicatesIds(localIds, remoteIds);
                    
                    // Evaluation licenses are filtered out so they are not reported as duplicates.
                    duplicates = filterEvalLicenses(duplicates);
                    
                    if (duplicates.size() > 0) {
                        fireLicenseDuplicated(duplicates);
                    }
                }
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
        catch (Exception e) {
            getExceptionService().handleSystemException(e);
        }
    }

    /**
     * Handles a license event. 
     */
    @Override
    public void licenseDuplicated(LicenseDuplicateEvent event) {
        try {
            UnitOfWork uow = newUnitOfWork();

            try {
                // If the event was not created by this host, handle it. 
                if (!getSourceId().equals(event.getSourceId())) {
                    LicenseService service = getLicenseService();
                    
                    for (long id : event.getDuplicateIds()) {
                        service.markLicenseInactive(id);
                    }
                }
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
        catch (Exception e) {
            getExceptionService().handleSystemException(e);
        }
    }
    
    /**
     * @return A new UnitOfWork for the system user.
     */
    protected UnitOfWork newUnitOfWork() throws PersistenceException {
        return UnitOfWork.create(UserFactory.getSystemUser());
    }

    /**
     * @return The ExceptionService instance for this class. 
     */
    protected ExceptionService getExceptionService() {
        return ExceptionService.getInstance();
    }
    
    /**
     * Fires a license duplicated event.
     */
    protected void fireLicenseDuplicated(List<Long> duplicates) throws IOException {
        LicenseDuplicateEvent event = new LicenseDuplicateEvent();
        event.setSourceId(getSourceId());
        event.setDuplicateIds(unbox(duplicates));

        try {
            getEventServiceClient().postEvent(event, getMulticastAddress());
        }
        catch (EventMarshallingException e) {
            if (log.isDebugEnabled()) {
                log.debug("Marshalling failed", e);
            }
        }
        catch (IOException e) {
            log.error("Sending license duplicate event failed: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Sending license duplicate event failed (stacktrace)", e);
            }
        }
    }
    
    /**
     * @return The LicenseService instance for this class. 
     */
    protected LicenseService getLicenseService() {
        return LicenseService.getInstance();
    }

    /**
     * @return The LicenseEventServiceClient instance for this class. 
     */
    protected LicenseEventServiceClient getEventServiceClient() {
        return LicenseEventServiceClient.getInstance();
    }

    /**
     * @return The list of license ids for this host. 
     */
    protected List<Long> getLicenseIds() {
        LicenseService service = getLicenseService();
        return new ArrayList<Long>(Arrays.asList(service.getLicenseIdArray()));
    }

    /**
     * Un-boxes longs. 
     * @param collection The collection of longs.  Null values are skipped.
     * @return The un-boxed non-null values.  
     */
    protected long[] unbox(Collection<Long> collection) {
        int nullCount = 0;
        for (Long i : collection) {
            if (i == null) {
                nullCount++;
            }
        }
        
        long[] result = new long[collection.size() - nullCount];
        int j = 0;
        for (Long i : collection) {
            if (i != null) {
                result[j++] = i;
            }
        }
        return result;
    }
    
    /**
     * Box longs.
     * @param array An array of longs.
     * @return The boxed values. 
     */
    protected List<Long> box(long[] array) {
        List<Long> result = new ArrayList<Long>();
        for (long i : array) {
            result.add(i);
        }
        return result; 
    }
    
    /**
     * Find duplicate ids.  Duplicate ids will appear in the intersection of the arguments.
     * @param list1 A list of longs.
     * @param list2 A list of longs.
     * @return A list containing the intersection of the arguments.
     */
    
    protected List<Long> findDuplicatesIds(List<Long> list1, List<Long> list2) {
        Set<Long> set1 = new HashSet<Long>(list1);
        Set<Long> set2 = new HashSet<Long>(list2);
        
        set1.retainAll(set2);
        
        return new ArrayList<Long>(set1); 
    }
    
    /**
     * Remove evaluation licenses out of list. 
     */
    
    protected List<Long> filterEvalLicenses(List<Long> duplicates) {
        AnthillLicenseFactory factory = AnthillLicenseFactory.getInstance();
        List<Long> result = new ArrayList<Long>();
        
        // Screen out evaluation licenses.
        for (long id : duplicates) {
            try {
                AnthillLicense license = factory.restore(id);
                String type = license.getLicenseType();
                
                if (!type.equals("Evaluation")) {
                    result.add(id);
                }
            }
            catch (PersistenceException e) {
                log.error("Could not restore license id: " + id);
                if (log.isDebugEnabled()) {
                    log.debug("Could not restore license id: " + id + " (stacktrace)", e);
                }
            }
        }
        return result;
    }
    
    /** The source id used to ignore events that came from this host. */
    private String sourceId;

    /**
     * @param sourceId The sourceId to set.
     */
    protected void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
    
    /**
     * @return Returns the sourceId.
     */
    protected String getSourceId() {
        return sourceId;
    }
    
    /** The multicast address for LicenseEventServiceClient. */
    private InetSocketAddress multicastAddress;

    /**
     * @param multicastAddress The multicastAddress to set.
     */
    protected void setMulticastAddress(InetSocketAddress multicastAddress) {
        this.multicastAddress = multicastAddress;
    }
    
    /**
     * @return Returns the multicastAddress.
     */
    protected InetSocketAddress getMulticastAddress() {
        return multicastAddress;
    }
}
