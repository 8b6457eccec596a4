/*
 * Read request over an IP configuration that identifies the point with a locator model.
 */
package com.tallaren.mango.rest.v2.model;

import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;

public class ModbusIpReadLocatorRequest extends ModbusIpReadRequest {
   private ModbusPointLocatorModel locator;

   public ModbusPointLocatorModel getLocator() {
    return locator;
}

   public void setLocator(ModbusPointLocatorModel locator) {
    this.locator = locator;
}

   /**
    * Validates the configuration and the locator; the read fields this request inherits are not used.
    */
   @Override
   public void validate() throws ValidationFailedRestException {
       RestValidationResult result = new RestValidationResult();
       if (getConfiguration() == null)
           result.addRequiredError("configuration");
       if (locator == null)
           result.addRequiredError("locator");
       // Missing fields are settled here first, because the next two lines dereference the
       // configuration and the locator.
       result.ensureValid();
       getConfiguration().validate();
       // The locator is validated only after the configuration passes its own validate.
       locator.validate();
   }
}
