/*
 * One callback that is handed the data point being saved, for code that must react to the save.
 */
package com.serotonin.m2m2.vo.dataSource;

import com.serotonin.m2m2.vo.DataPointVO;

/**
 * Lets a point locator act when its data point is saved.
 */
public interface DataPointSaveHandler {
    void handleSave(DataPointVO point);
}
