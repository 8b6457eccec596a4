/*
 * When point values are stored in ETSDB, copies the full SQL history of every data point into it
 * and then truncates both SQL value tables.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.db.dao.PointValueDaoSql;
import com.serotonin.m2m2.db.dao.etsdb.PointValueDaoEtsdb;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Upgrade41 extends DBUpgrade {
    private static final Logger logger = LogManager.getLogger(Upgrade41.class.getName());

    @Override
    public void upgrade() throws Exception {
        // If point values are stored in ETSDB, move the SQL history values into it
        if (BaseDao.pointValueDao instanceof PointValueDaoEtsdb) {
            final PointValueDaoSql sql = new PointValueDaoSql();

            List<Integer> ids = ejt.queryForList("SELECT id FROM dataPoints", Integer.class);

            logger.info("Converting history for " + ids.size() + " points");

            // A MutableInt is used because the anonymous callback cannot assign to a captured
            // local. It totals the values across all points for the final log line.
            final MutableInt count = new MutableInt();

            for (Integer id : ids) {
                final int pointId = id;
                // The range from 0 to Long.MAX_VALUE reads each point's stored values. Each row is
                // queued through savePointValueAsync, and this method does not wait for those
                // writes before the truncates below.
                sql.getPointValuesBetween(id, 0, Long.MAX_VALUE, new MappedRowCallback<PointValueTime>() {
                    @Override
                    public void row(PointValueTime item, int index) {
                        BaseDao.pointValueDao.savePointValueAsync(pointId, item, null);
                        count.increment();
                    }
                });
            }

            logger.info("Converted " + count.intValue() + " history values");

            // This runs only in the ETSDB branch, so with any other point value DAO the SQL
            // history is left untouched.
            ejt.update("TRUNCATE TABLE pointValueAnnotations");
            ejt.update("TRUNCATE TABLE pointValues");
        }
    }
}
