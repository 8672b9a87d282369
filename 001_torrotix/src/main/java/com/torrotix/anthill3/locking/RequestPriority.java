package com.torrotix.anthill3.locking;

/**
 * The priority of a lock request: a base priority, and within it a relative priority where the
 * smaller value (usually an earlier start time in milliseconds) is served first.
 */
public final class RequestPriority implements Comparable<RequestPriority> {

    /**
     * Base priorities, lowest first.
     */
    public enum BasePriority {
        LOW,
        NORMAL,
        HIGH
    }

    private final BasePriority basePriority;
    private final long relativePriority;

    private RequestPriority(BasePriority basePriority, long relativePriority) {
        if (basePriority == null) {
            throw new IllegalArgumentException("A request priority needs a base priority");
        }
        this.basePriority = basePriority;
        this.relativePriority = relativePriority;
    }

    public static RequestPriority create(BasePriority basePriority, long relativePriority) {
        return new RequestPriority(basePriority, relativePriority);
    }

    public BasePriority getBasePriority() {
        return basePriority;
    }

    public long getRelativePriority() {
        return relativePriority;
    }

    /**
     * @return this priority with another base priority and the same relative priority
     */
    public RequestPriority withBasePriority(BasePriority basePriority) {
        return new RequestPriority(basePriority, relativePriority);
    }

    /**
     * Orders the priority to be served first before the others: higher base priority first, then
     * the smaller relative priority.
     */
    public int compareTo(RequestPriority other) {
        if (basePriority != other.basePriority) {
            return other.basePriority.compareTo(basePriority);
        }
        return relativePriority < other.relativePriority ? -1
                : (relativePriority == other.relativePriority ? 0 : 1);
    }

    @Override
    public String toString() {
        return basePriority + "/" + relativePriority;
    }
}
