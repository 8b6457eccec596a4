package com.serotonin.m2m2.vo.dataSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @see AutoDiscoveryRT
 * 
 */
abstract public class AutoDiscoveredDevice implements Comparable<AutoDiscoveredDevice> {

    private final List<ProductIdentity> identities = new ArrayList<ProductIdentity>();

    /**
     * @return identifier of device unique within the realm of its discovery process
     */
    abstract public String getId();

    /**
     * @return data source relative location, used for ordering devices
     */
    abstract public String getLocation();

    /**
     * @return devices possible identities
     */
    public List<ProductIdentity> getPossibleIdentities() {
        // Returns the live list rather than a copy, so identities that callers add become this
        // device's possible identities.
        return identities;
    }

    /**
     * @param productId
     * @return device identity by productId
     */
    public ProductIdentity getIdentity(String productId) {
        for (ProductIdentity di : identities) {
            // A null productId matches an identity whose product id is also null. The first match
            // wins, and null is returned when nothing matches.
            if (StringUtils.equals(di.getProductId(), productId))
                return di;
        }
        return null;
    }

    @Override
    public int compareTo(AutoDiscoveredDevice that) {
        // Devices are ordered by location alone, so two devices at the same location compare as
        // equal. A null location on this device throws.
        return this.getLocation().compareTo(that.getLocation());
    }

}
