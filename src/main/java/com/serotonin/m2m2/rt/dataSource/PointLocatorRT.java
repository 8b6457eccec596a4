/*
 * Keeps the locator VO under its own type T, alongside passing it to LocatorRT, so subclasses can
 * read it without a cast.
 */
package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;

/**
 * A locator runtime typed by its locator, for the data sources whose runtimes read their own VO.
 */
public class PointLocatorRT<T extends PointLocatorVO> extends LocatorRT {
    protected final T vo;

    public PointLocatorRT(T vo) {
        super(vo);
        this.vo = vo;
    }
}
