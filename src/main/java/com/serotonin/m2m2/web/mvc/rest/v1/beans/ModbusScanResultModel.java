/*
 * Immutable snapshot of a Modbus node scan for REST clients. The id and expiry go to the
 * temporary-resource base; the other values are fixed at construction.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.beans;

import com.serotonin.m2m2.web.mvc.rest.v1.model.MangoRestTemporaryResourceModel;

import java.util.List;

/**
 * What a client sees of a node scan: the nodes found so far, the scan's message, its progress (0..100) and
 * whether it has finished.
 */
public class ModbusScanResultModel extends MangoRestTemporaryResourceModel {
    private final List<Integer> nodesFound;
    private final String message;
    private final int progress;
    private final boolean finished;

    public ModbusScanResultModel(String id, long expires, List<Integer> nodesFound, String message, int progress,
            boolean finished) {
        super(id, expires);
        // The list is stored as passed, not copied, so later changes the caller makes to it show
        // in this model.
        this.nodesFound = nodesFound;
        this.message = message;
        this.progress = progress;
        this.finished = finished;
    }

    public List<Integer> getNodesFound() {
        return nodesFound;
    }

    public String getMessage() {
        return message;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isFinished() {
        return finished;
    }
}
