/*
 * Exposes a running Modbus node scan as a temporary REST resource. Each getter forwards to the
 * wrapped scan listener, so every read reports the listener's current nodes, message, progress and
 * finished state. The listener and owner are excluded from JSON output, so only those forwarded
 * values are serialized. cancelScan runs the same user check as checkUser before it cancels the
 * listener.
 */
package com.tallaren.mango.rest.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.tallaren.mango.rest.v2.util.MangoRestTemporaryResource;
import com.tallaren.mango.rest.v2.util.MangoRestTemporaryResourceContainer;
import com.serotonin.m2m2.modbus.dwr.ModbusNodeScanListener;
import com.serotonin.m2m2.vo.User;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.AccessDeniedException;

public class ModbusNodeScanListenerTemporaryResource extends MangoRestTemporaryResource<ModbusNodeScanListenerTemporaryResource>{

    @JsonIgnore
    private final ModbusNodeScanListener listener;
    @JsonIgnore
    private final User owner;

    public ModbusNodeScanListenerTemporaryResource(String resourceId, ModbusNodeScanListener listener, User owner, MangoRestTemporaryResourceContainer<ModbusNodeScanListenerTemporaryResource> container, Date expires) {
        // Resource id, container and expiry are handled by the superclass; this class keeps only
        // the listener and the owner to compare users against.
        super(resourceId, container, expires);
        this.listener = listener;
        this.owner = owner;
    }

    public List<Integer> getNodesFound(){
        return listener.getNodesFound();
    }

    public String getMessage() {
        return listener.getMessage();
    }

    public int getProgress() {
        return listener.getProgress();
    }

    public boolean isFinished() {
        return listener.isFinished();
    }

    /**
     * Secondary method for users to stop a scan
     * @param user
     * @throws AccessDeniedException
     */
    public void cancelScan(User user) throws AccessDeniedException {
        // The check runs first, so a rejected user gets AccessDeniedException and the scan keeps
        // running.
        checkUser(user);
        listener.cancel();
    }

    public void checkUser(User user) throws AccessDeniedException {
        // Admins skip the name comparison; StringUtils.equals counts two null usernames as equal,
        // so a null-named user matches a null-named owner.
        if(!user.isAdmin()) {
            if(!StringUtils.equals(user.getUsername(), owner.getUsername()))
                throw new AccessDeniedException("Access denied for " + user.getUsername());
        }
    }

}
