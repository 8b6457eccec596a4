/*
 * Contract for request beans that check their own fields: validate returns whether the bean
 * passed, and getMessages returns the problems it found.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.beans;

import com.serotonin.m2m2.web.mvc.rest.v1.message.RestValidationMessage;

import java.util.List;

public interface BaseModbusBean {
    
    public boolean validate();
    
    public List<RestValidationMessage> getMessages();

}
