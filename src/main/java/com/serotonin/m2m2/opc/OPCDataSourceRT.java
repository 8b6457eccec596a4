/*
 * Gives the OPC data source the core runtime behaviour unchanged: the constructor only passes the
 * source's settings on to DataSourceRT.
 */
package com.serotonin.m2m2.opc;

import com.serotonin.m2m2.rt.dataSource.DataSourceRT;

/**
 * The runtime of an OPC data source. The OPC DA client is not rebuilt (no OPC DA server can be had here), so
 * this runtime holds no OPC connection: it reads and writes nothing, and its points keep the values they are set to.
 */
public class OPCDataSourceRT extends DataSourceRT {
    public OPCDataSourceRT(OPCDataSourceVO vo) {
        super(vo);
    }
}
