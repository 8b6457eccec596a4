/*
 * An immutable triple of product id, vendor id and model name; it is set once through the
 * constructor and only read afterwards.
 */
package com.serotonin.m2m2.vo.dataSource;

/**
 * A product that a discovered device may be, known by its vendor and model.
 */
public class ProductIdentity {
    private final String productId;
    private final String vendorId;
    private final String modelName;

    public ProductIdentity(String productId, String vendorId, String modelName) {
        this.productId = productId;
        this.vendorId = vendorId;
        this.modelName = modelName;
    }

    public String getProductId() {
        return productId;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getModelName() {
        return modelName;
    }
}
