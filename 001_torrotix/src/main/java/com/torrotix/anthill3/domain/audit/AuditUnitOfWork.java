package com.torrotix.anthill3.domain.audit;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Root of the audit tree: the acting user's name, a timestamp and the transactions audited in it.
 * It is persisted through AuditUnitOfWorkFactory.
 */
public class AuditUnitOfWork implements Serializable {

    // Attributes ////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 1L;

    /**
     * Database fields.
     */
    protected Long id = null;
    protected String userName = null;
    protected Date time = null;
    protected List<AuditTransaction> auditTrxList = new ArrayList<AuditTransaction>();

    /**
     * Other fields.
     */
    protected boolean isNew = true;


    // Constructors //////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    protected AuditUnitOfWork(boolean isNew) {
        super();
        this.isNew = isNew;
    }

    /**
     * Constructor.
     */
    public AuditUnitOfWork(User user) {
        super();
        this.isNew = true;

        // Without a user, userName stays null.
        if (user != null) {
            this.userName = user.getName();
        }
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
        return time == null ? null : (Date)time.clone(); // Date not immutable, so clone
    }

    /**
     * Set the timestamp.
     */
    public void setTime(Date time) {
        this.time = time == null ? null : (Date)time.clone(); // Date not immutable, so clone
    }

    /**
     * Get the user name.
     * @return the user name.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set the user name.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Get the audit transaction list.
     * @return the audit transaction list.
     */
    public List<AuditTransaction> getAuditTransactionList() {
        return Collections.unmodifiableList(auditTrxList);
    }

    /**
     * Audit a transaction.
     * @param rootEntitySet the set of dirty root entity objects.
     * @param object2StateMap the map of dirty objects and their new states.
     */
    public void auditTransaction(Set<Persistent> rootEntitySet, Map<Object, Object[]> object2StateMap) {
        // Each call builds its own transaction. One that ends up with no entities is dropped, so
        // units of work with nothing to audit never gain transactions.
        AuditTransaction auditTrx = new AuditTransaction();
        auditTrx.createAuditEntities(rootEntitySet, object2StateMap);
        if (!auditTrx.getAuditEntityList().isEmpty()) {
            this.addAuditTransaction(auditTrx);
        }
    }

    /**
     * Get the isNew flag.
     * @return the isNew flag.
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * Store this object.
     * @throws PersistenceException when one of the database elements fail to store.
     */
    public void store() throws PersistenceException {
        // A unit of work with no transactions is never stored, and isNew stays true.
        if (!auditTrxList.isEmpty()) {
            AuditUnitOfWorkFactory.getInstance().store(this);
            // isNew is cleared only when the factory's store returns without throwing.
            isNew = false;
        }
    }

    /**
     * Reset the state of the unit-of-work to not new.
     */
    protected void resetState() {
        // Marks the whole tree as not new. The flags are written directly, because the read-only
        // list views block only changes to the lists, not to the elements they hold.
        isNew = false;
        Iterator trxIterator = this.getAuditTransactionList().iterator();
        while (trxIterator.hasNext()) {
            AuditTransaction trx = (AuditTransaction)trxIterator.next();
            Iterator entityIterator = trx.getAuditEntityList().iterator();
            while (entityIterator.hasNext()) {
                AuditEntity ety = (AuditEntity)entityIterator.next();
                Iterator fieldIterator = ety.getAuditFieldList().iterator();
                while (fieldIterator.hasNext()) {
                    AuditField fld = (AuditField)fieldIterator.next();
                    fld.isNew = false;
                }
                ety.isNew = false;
            }
            trx.isNew = false;
        }
    }

    /**
     * Evaluates equality of this AuditUnitOfWork to the specified object.
     * @param o the other object.
     * @return true if this is equal to the other object; false otherwise.
     */
    public boolean equals(Object o) {
        boolean result = true;

        if (o == null || !this.getClass().equals(o.getClass())) {
            result = false;
        }
        else {
            if (id == null) {
                result = super.equals(o);
            }
            else {
                AuditUnitOfWork compare = (AuditUnitOfWork)o;
                result = id.equals(compare.id);
            }
        }

        return result;
    }

    /**
     * Calculates the hash code for this AuditUnitOfWork.
     * @return the hash code for this AuditUnitOfWork.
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
     * Returns a string representation of this AuditUnitOfWork.
     * @return a string representation of this AuditUnitOfWork.
     */
    public String toString() {
        String result = "AuditUnitOfWork {";
        result += "\n  id:       " + getId();
        result += "\n  userName: " + getUserName();
        result += "\n  time:     " + getTime();
        result += "\n  auditTransactionList [ " + auditTrxList + " ]";
        result += "\n}";
        return result;
    }


    // Protected /////////////////////////////////////////////////////////////////

    /**
     * Add an audit transaction.
     * @param auditTrx the audit transaction or null.
     */
    protected void addAuditTransaction(AuditTransaction auditTrx) {
        if (auditTrx != null) {
            auditTrx.setParent(this);
            auditTrxList.add(auditTrx);
        }
    }
}
