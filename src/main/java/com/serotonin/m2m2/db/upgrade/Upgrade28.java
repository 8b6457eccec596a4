/*
 * Cleans up Bindings in two passes. First it deletes rows whose targetId no longer matches a data
 * point. Then it checks each remaining sourceReference and deletes the row unless it names an
 * existing data point or schedule.
 */
package com.serotonin.m2m2.db.upgrade;

import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;

import java.util.List;
import java.util.Map;

public class Upgrade28 extends DBUpgrade {

    @Override
    public void upgrade() throws Exception {
        // Any bindings that point to non-existent data points must be removed
        ejt.update("DELETE FROM Bindings WHERE targetId NOT IN (SELECT id FROM dataPoints)");
        
        // The rows are read into a list up front, so deletes made inside the loop do not change
        // what is iterated.
        List<Map<String, Object>> list = ejt.queryForList("SELECT id, sourceReference FROM Bindings");
        for (Map<String,Object> row : list) {
            String ref = (String)row.get("sourceReference");
            int refId = TagUtils.getEntityId(ref);
            EntityType refType;
            try {
                // A reference that getEntityType rejects with IllegalArgumentException leaves
                // refType null. That case falls to the else branch, and the binding is deleted.
                refType = TagUtils.getEntityType(ref);
            }
            catch (IllegalArgumentException e) {
                refType = null;
            }
            
            boolean del = false;
            if (refType == EntityType.point) {
                // For example, a point reference whose id has no dataPoints row counts 0, so del
                // becomes true.
                del = ejt.queryForInt("SELECT COUNT(*) FROM dataPoints WHERE id=?", new Object[] {refId}) == 0;
            }
            else if (refType == EntityType.schedule) {
                del = ejt.queryForInt("SELECT COUNT(*) FROM Schedules WHERE id=?", new Object[] {refId}) == 0;
            }
            else {
                // Any type other than point or schedule, including null, is removed.
                del = true;
            }
            
            if (del) {
                ejt.update("DELETE FROM Bindings WHERE id=?", new Object[] {row.get("id")});
            }
        }
    }
}
