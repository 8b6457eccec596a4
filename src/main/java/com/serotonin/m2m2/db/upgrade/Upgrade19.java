/*
 * Runs only when pointValueDao is a PointValueDaoEtsdb; with any other DAO it does nothing. It
 * copies every data point's history from the SQL point value tables into BaseDao.pointValueDao,
 * one point at a time. It then empties pointValueAnnotations and pointValues.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.db.dao.PointValueDaoSql;
import com.serotonin.m2m2.db.dao.etsdb.PointValueDaoEtsdb;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ETS.
 * 
 */
public class Upgrade19 extends DBUpgrade {
    private static final Logger logger = LogManager.getLogger(Upgrade19.class.getName());
    
    @Override
    public void upgrade() throws Exception {
        if (pointValueDao instanceof PointValueDaoEtsdb) {
            // A separate SQL DAO is needed to read the old rows, since pointValueDao is the Etsdb
            // one.
            PointValueDaoSql sql = new PointValueDaoSql();
            
            List<Integer> ids = ejt.queryForList("SELECT id FROM dataPoints", Integer.class);
            logger.info("Converting history for " + ids.size() + " points");
            for (Integer id : ids) {
                final int pointId = id;
                // The range 0 to Long.MAX_VALUE covers every value with a non-negative timestamp.
                // Each row is passed to the callback, which queues it with savePointValueAsync and
                // passes null as the third argument.
                sql.getPointValuesBetween(id, 0, Long.MAX_VALUE, new MappedRowCallback<PointValueTime>() {
                    @Override
                    public void row(PointValueTime item, int index) {
                        BaseDao.pointValueDao.savePointValueAsync(pointId, item, null);
                    }
                });
            } 
            
            // Annotations are cleared together with the values, and only after the loop has read
            // every point.
            ejt.update("TRUNCATE TABLE pointValueAnnotations");
            ejt.update("TRUNCATE TABLE pointValues");
        }
    }
}
