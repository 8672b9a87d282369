/*
 * Serializable value object pairing a build life id with a stamp string. Equality and hashing use
 * both fields, and a null stamp is allowed.
 */
package com.torrotix.anthill3.services.monitor;

import java.io.Serializable;

public class BuildLife
implements
        Serializable {
    private static final long serialVersionUID = 1;
    private long id;
    private String stamp;

    public BuildLife() {}

    public BuildLife(long id, String stamp) {
        this.id = id;
        this.stamp = stamp;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String latestStamp) {
        this.stamp = latestStamp;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof BuildLife) {
            BuildLife rhs = (BuildLife)obj;
            long id = getId();
            String stamp = getStamp();
            long rhsId = rhs.getId();
            String rhsStamp = rhs.getStamp();
            // Ids are compared numerically. Two null stamps count as equal, and a null stamp never
            // equals a non-null one.
            result = id == rhsId
                    && ((stamp != null && stamp.equals(rhsStamp)) || (stamp == null && rhsStamp == null));
        }
        return result;
    }

    @Override
    public int hashCode() {
        long id = getId();
        String stamp = getStamp();
        int result = 1928187401;
        // The 64-bit id is folded into an int by XOR-ing its high half into its low half. For id =
        // 2^32 + 5 this gives 1 ^ 5, which is 4.
        result = 399183 * result + (int)(id ^ (id >>> 32));
        result = 399183 * result + (stamp != null ? stamp.hashCode() : 0);
        return result;
    }
}
