/*
 * Creates a vendor and product catalogue plus device templates. Vendors and products use string
 * keys, and ProductIdentifiers allows one identifier per product and data source type through its
 * composite key.
 */
package com.serotonin.m2m2.db.upgrade;

public class Upgrade37 extends DBUpgrade {
    @Override
    public void upgrade() throws Exception {
        runScript(script1);
    }

    /**
     * Tables are created parent first so that each foreign key refers to a table that already
     * exists. The cascades chain: deleting a vendor removes its products, which removes their
     * identifiers and device templates, and deleting a data source or device removes its templates
     * too.
     */
    private final String[] script1 = new String[] { //
            "CREATE TABLE Vendors (", //
            "  id ${varchar}(255) NOT NULL,", //
            "  PRIMARY KEY (id)", //
            ");", //

            "CREATE TABLE Products (", //
            "  id ${varchar}(255) NOT NULL,", //
            "  vendorId ${varchar}(255) NOT NULL,", //
            "  modelName ${varchar}(255) NOT NULL,", //
            "  PRIMARY KEY (id)", //
            ");", //
            "ALTER TABLE Products ADD CONSTRAINT ProductsFk1 FOREIGN KEY (vendorId) REFERENCES Vendors(id) ON DELETE CASCADE;", //

            "CREATE TABLE ProductIdentifiers (", //
            "  productId ${varchar}(255) NOT NULL,", //
            "  dataSourceType ${varchar}(40) NOT NULL,", //
            "  identifier ${clob},", //
            "  PRIMARY KEY (productId, dataSourceType)", //
            ");", //
            "ALTER TABLE ProductIdentifiers ADD CONSTRAINT ProductIdentifiersFk1 FOREIGN KEY (productId) REFERENCES Products(id) ON DELETE CASCADE;", //

            "CREATE TABLE DeviceTemplates (", //
            "  id ${identity},", //
            "  xid ${varchar}(50) NOT NULL,", //
            "  dataSourceId ${int} NOT NULL,", //
            "  deviceId ${int} NOT NULL,", //
            "  productId ${varchar}(255) NOT NULL,", //
            "  tags ${clob},", //
            "  data ${blob},", //
            "  PRIMARY KEY (id)", //
            ");", //
            "ALTER TABLE DeviceTemplates ADD CONSTRAINT DeviceTemplatesUn1 UNIQUE (xid);", //
            "ALTER TABLE DeviceTemplates ADD CONSTRAINT DeviceTemplatesFk1 FOREIGN KEY (dataSourceId) REFERENCES dataSources(id) ON DELETE CASCADE;", //
            "ALTER TABLE DeviceTemplates ADD CONSTRAINT DeviceTemplatesFk2 FOREIGN KEY (deviceId) REFERENCES devices(id) ON DELETE CASCADE;", //
            "ALTER TABLE DeviceTemplates ADD CONSTRAINT DeviceTemplatesFk3 FOREIGN KEY (productId) REFERENCES Products(id) ON DELETE CASCADE;", //
    };
}
