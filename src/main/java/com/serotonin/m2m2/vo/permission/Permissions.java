/*
 * Static permission checks shared by the configuration objects. hasPermission is the base case:
 * null users fail, admins pass, and otherwise the two comma-separated group lists must share a
 * non-blank entry. Data source checks first allow admins and then fall back to the data source's
 * edit permission. Data point reads are allowed to anyone with data source permission or with the
 * point's read or set permission.
 */
package com.serotonin.m2m2.vo.permission;

import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.vo.IDataPoint;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;

/**
 * Permission checks. Permissions are comma-separated group names; a user holds the groups in its own
 * permissions, and an admin holds every permission. Only admins may work with data sources in general; a
 * data source's edit permission lets its groups work with that one.
 */
public class Permissions {
    public static boolean hasPermission(User user, String permissions) {
        // The null check comes before isAdmin so a missing user yields false instead of an
        // exception.
        if (user == null)
            return false;
        if (user.isAdmin())
            return true;
        if (permissions == null || user.getPermissions() == null)
            return false;
        // Entries are trimmed on both sides: required "b, c" and held "a,b" share "b", so the
        // result is true.
        for (String required : permissions.split(",")) {
            for (String held : user.getPermissions().split(",")) {
                // Blank required entries, such as those from "" or "a,,b", are skipped, so they
                // never match a blank held entry.
                if (!required.isBlank() && required.trim().equals(held.trim()))
                    return true;
            }
        }
        return false;
    }

    public static boolean hasDataSourcePermission(User user) {
        // Without a specific data source, only admins qualify.
        return user != null && user.isAdmin();
    }

    public static boolean hasDataSourcePermission(User user, DataSourceVO<?> ds) {
        // A null data source leaves only the admin case.
        return hasDataSourcePermission(user) || (ds != null && hasPermission(user, ds.getEditPermission()));
    }

    public static boolean hasDataSourcePermission(User user, int dataSourceId) {
        // Admins pass before the DAO is queried; otherwise the data source is loaded by id, and if
        // none is found the result is false.
        return hasDataSourcePermission(user) || hasDataSourcePermission(user, BaseDao.dataSourceDao.getDataSource(dataSourceId));
    }

    public static boolean hasDataPointReadPermission(User user, IDataPoint point) {
        // Any one of the three checks is enough, so a point's set permission also grants reading
        // it.
        return hasDataSourcePermission(user, point.getDataSourceId()) || hasPermission(user, point.getReadPermission())
                || hasPermission(user, point.getSetPermission());
    }
}
