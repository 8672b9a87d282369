package com.torrotix.anthill3.domain.audit;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.anthill3.domain.persistent.PersistentDependentOwner;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The audit entities produced from one set of dirty root entities, stamped with the time of
 * creation. Equality and hash code use the id once one is assigned and object identity before
 * that.
 */
public class AuditTransaction implements Serializable {
    private static final Logger log = Logger.getLogger(AuditTransaction.class);

    // Attributes ////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 1L;

    /** Used to determine what classes to exclude from auditing */
    public static final String EXCLUDED_CLASSES = AuditTransaction.class.getName() + ".EXCLUDED_CLASSES";

    /**
     * Parent reference.
     */
    protected AuditUnitOfWork auditUow = null;

    /**
     * Database fields.
     */
    protected Long id = null;
    protected Date time = null;
    protected List<AuditEntity> auditEntityList = new ArrayList<AuditEntity>();

    /**
     * Other fields.
     */
    protected boolean isNew = true;

    /**
     * The excluded classes are read from server settings on first use and then kept for the life
     * of this transaction instance.
     */
    protected Set<Class<?>> excludedClasses = null;
    private final Object excludedClassesMutex = new Object();

    // Constructors //////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    protected AuditTransaction(boolean isNew) {
        super();
        this.isNew = isNew;
    }

    /**
     * Constructor.
     */
    protected AuditTransaction() {
        super();
        this.isNew = true;
        this.time = new Date();
    }


    // Public ////////////////////////////////////////////////////////////////////

    /**
     * Get the object ID.
     * @return the object ID.
     */
    public Long getId() {
        return id;
    }

    /**
     * Get the timestamp.
     * @return the timestamp.
     */
    public Date getTime() {
        return ObjectUtil.clone(this.time);
    }

    /**
     * Set the timestamp.
     */
    public void setTime(Date time) {
        this.time = ObjectUtil.clone(time);
    }

    /**
     * Get the audit entity list.
     * @return the audit entity list.
     */
    public List<AuditEntity> getAuditEntityList() {
        return Collections.unmodifiableList(auditEntityList);
    }

    /**
     * Get the isNew flag.
     * @return the isNew flag.
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * Evaluates equality of this AuditTransaction to the specified object.
     * @param o the other object.
     * @return true if this is equal to the other object; false otherwise.
     */
    public boolean equals(Object o) {
        boolean result;

        if (o == null || !this.getClass().equals(o.getClass())) {
            result = false;
        }
        else {
            if (id == null) {
                result = super.equals(o);
            }
            else {
                AuditTransaction compare = (AuditTransaction)o;
                result = id.equals(compare.id);
            }
        }

        return result;
    }

    /**
     * Calculates the hash code for this AuditTransaction.
     * @return the hash code for this AuditTransaction.
     */
    public int hashCode() {
        if (id == null) {
            return super.hashCode();
        }
        else {
            return id.hashCode() ^ getClass().hashCode();
        }
    }

    /**
     * Returns a string representation of this AuditTransaction.
     * @return a string representation of this AuditTransaction.
     */
    public String toString() {
        String result = "AuditTransaction {";
                result += "\n  id:        " + this.getId();
                result += "\n  time:      " + this.getTime();
                result += "\n  auditEntityList [ " + auditEntityList + " ]";
                result += "\n}";
        return result;
    }


    // Protected /////////////////////////////////////////////////////////////////

    /**
     * Set the parent unit-of-work.
     * @param auditUow the parent unit-of-work.
     */
    protected void setParent(AuditUnitOfWork auditUow) {
        this.auditUow = auditUow;
    }

    /**
     * Create the audit entities.
     * @param rootEntitySet the set of root entities.
     * @param object2StateMap the map of entities to states.
     */
    protected void createAuditEntities(Set<?> rootEntitySet, Map<Object, Object[]> object2StateMap) {
        // Create a set of all auditable entities for transaction, including dependents.
        Set<PersistentDependentOwner> graphSet = new HashSet<PersistentDependentOwner>();
        for (Object obj : rootEntitySet) {
            graphSet.addAll(getAuditableEntityGraph(obj));
        }

        // Create a list of audit entity objects for each entity in the graph.
        Iterator iterator = graphSet.iterator();
        while (iterator.hasNext()) {
            Object obj = (PersistentDependentOwner)iterator.next();
            AuditEntity auditEty = this.createAuditEntity(obj, object2StateMap);
            // An entity is kept when it has field changes, is deleted, or is new. A new entity
            // with no non-null fields still gets an empty record.
            if (auditEty.getAuditFieldList().isEmpty()
                    && !auditEty.isEntityDeleted() && !AuditHelper.isEntityNew(obj)) {
                // Skip entities without changes that are neither deleted nor new.
                continue;
            }

            this.addAuditEntity(auditEty);
        }
    }

    /**
     * Get the auditable entity graph with no duplicate objects.
     * Only PersistentDependentOwner objects whose class is not excluded are included
     * in the graph; dependent objects are included only when they are dirty.
     * @param obj a PersistentDependentOwner object.
     * @return the auditable entity graph.
     */
    protected Set<PersistentDependentOwner> getAuditableEntityGraph(Object obj) {
        Set<PersistentDependentOwner> graphSet = new HashSet<PersistentDependentOwner>();

        // Add the object and its dependents.
        if (obj instanceof PersistentDependentOwner) {
            PersistentDependentOwner pdo = (PersistentDependentOwner)obj;

            // An excluded object cuts off its whole subtree, because its dependents are not
            // visited.
            if (shouldAudit(pdo)) {
                if (obj instanceof AbstractPersistentDependent) {
                    // A clean dependent is left out, but its own dependents are still visited
                    // below.
                    if (((AbstractPersistentDependent)obj).isDirty()) {
                        graphSet.add(pdo);
                    }
                }
                else {
                    graphSet.add(pdo);
                }
            } else {
                return graphSet;
            }

            PersistentDependent[] dependentArray = pdo.getDependentArray();
            // Objects that are not a PersistentDependentOwner contribute an empty set.
            for (PersistentDependent dependent : dependentArray) {
                graphSet.addAll(getAuditableEntityGraph(dependent));
            }
        }

        return graphSet;
    }

    protected boolean shouldAudit(Object obj) {
        for (final Class<?> c : getExcludedClasses()) {
            // isInstance is used, so excluding a class also excludes all of its subclasses.
            if (c.isInstance(obj)) {
                return false;
            }
        }

        return true;
    }

    protected Set<Class<?>> getExcludedClasses() {
        if (excludedClasses == null) {
            synchronized (excludedClassesMutex) {
                if (excludedClasses == null) {
                    try {
                        excludedClasses = ServerSettingsFactory.getInstance().restore().getAuditExcludedClasses();
                    } catch (final PersistenceException e) {
                        // The checked failure is rethrown unchecked. excludedClasses stays null,
                        // so the next call tries the lookup again.
                        throw new PersistenceRuntimeException(e);
                    }
                }
            }
        }

        return excludedClasses;
    }

    /**
     * Create an audit entity.
     * @param entity the entity.
     * @param object2StateMap the map of entities to states.
     * @return an audit entity.
     */
    protected AuditEntity createAuditEntity(Object entity, Map<Object, Object[]> object2StateMap) {
        AuditEntity auditEntity;

        // A dependent is recorded under its direct owner's name, id and deleted flag, so its
        // changes appear against the owner. Its fields still come from the dependent itself.
        if (entity instanceof PersistentDependent) {
            PersistentDependentOwner parentEntity = ((PersistentDependent)entity).getOwner();

            auditEntity = new AuditEntity(
                    AuditHelper.getEntityName(parentEntity),
                    AuditHelper.getEntityId(parentEntity),
                    AuditHelper.isEntityDeleted(parentEntity));
        }
        else {
            auditEntity = new AuditEntity(
                    AuditHelper.getEntityName(entity),
                    AuditHelper.getEntityId(entity),
                    AuditHelper.isEntityDeleted(entity));
        }

        // Create the fields list.
        if (!auditEntity.isEntityDeleted()) {
            auditEntity.createAuditFields(entity, object2StateMap);
        }

        return auditEntity;
    }

    /**
     * Add an audit entity.
     * @param auditEty the audit entity or null.
     */
    protected void addAuditEntity(AuditEntity auditEty) {
        if (auditEty != null) {
            auditEty.setParent(this);
            auditEntityList.add(auditEty);
        }
    }
}
