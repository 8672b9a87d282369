package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The artifact sets a project file publishes.
 */
public class Deliverables implements Serializable {
    private static final long serialVersionUID = 1L;

    protected List<ArtifactDelivery> delivery = new ArrayList<ArtifactDelivery>();

    /**
     * @return the live list of deliveries
     */
    public List<ArtifactDelivery> getDelivery() {
        return delivery;
    }
}
