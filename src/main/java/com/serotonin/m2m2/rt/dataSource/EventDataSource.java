/*
 * Abstract DataSourceRT base that adds nothing beyond passing the VO up.
 */
package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.m2m2.vo.dataSource.DataSourceVO;

public abstract class EventDataSource extends DataSourceRT {

    public EventDataSource(DataSourceVO<?> vo) {
        super(vo);
    }
}
