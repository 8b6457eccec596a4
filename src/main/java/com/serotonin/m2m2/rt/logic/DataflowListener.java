/*
 * Callback interface with one method for each stage in a dataflow's life; each method is handed
 * the dataflow's settings object.
 */
package com.serotonin.m2m2.rt.logic;

import com.serotonin.m2m2.vo.logic.DataflowVO;

/**
 * Told when a dataflow is created, enabled, disabled or deleted.
 */
public interface DataflowListener {
    void dataflowCreated(DataflowVO dataflow);

    void dataflowEnabled(DataflowVO dataflow);

    void dataflowDisabled(DataflowVO dataflow);

    void dataflowDeleted(DataflowVO dataflow);
}
