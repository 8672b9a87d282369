package com.torrotix.anthill3.locking;

/**
 * Something the lock managers lock: an id and the object it stands for (for example the handle
 * of an agent). Lockables with equal ids and objects are the same lockable.
 */
public class Lockable {
    private final Long id;
    private final Object lockableObject;

    public Lockable(Long id, Object lockableObject) {
        this.id = id;
        this.lockableObject = lockableObject;
    }

    public Long getId() {
        return id;
    }

    public Object getLockableObject() {
        return lockableObject;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Lockable)) {
            return false;
        }
        Lockable other = (Lockable) obj;
        return (id == null ? other.id == null : id.equals(other.id))
                && (lockableObject == null ? other.lockableObject == null
                        : lockableObject.equals(other.lockableObject));
    }

    @Override
    public int hashCode() {
        return (id == null ? 0 : id.hashCode()) + 31 * (lockableObject == null ? 0 : lockableObject.hashCode());
    }

    @Override
    public String toString() {
        return "Lockable[" + id + ", " + lockableObject + "]";
    }
}
