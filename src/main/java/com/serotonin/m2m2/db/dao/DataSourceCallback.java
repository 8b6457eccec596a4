/*
 * Callback that DataSourceDao.all calls once for each data source row it reads.
 */
package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.vo.dataSource.DataSourceVO;

/**
 * Receives the data sources one by one (DataSourceDao.all).
 */
public interface DataSourceCallback {
    void dataSource(DataSourceVO<?> ds);
}
