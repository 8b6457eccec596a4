/*
 * Runtime locator for OPC points, whose settability is read directly from its OPCPointLocatorVO.
 */
package com.serotonin.m2m2.opc;

import com.serotonin.m2m2.rt.dataSource.PointLocatorRT;

public class OPCPointLocatorRT extends PointLocatorRT<OPCPointLocatorVO> {

    public OPCPointLocatorRT(OPCPointLocatorVO vo) {
        super(vo);
    }

    public boolean isSettable() {
        return vo.isSettable();
    }
}
