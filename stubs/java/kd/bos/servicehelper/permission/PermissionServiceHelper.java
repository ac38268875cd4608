package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's permission service. A user holds a permission item of an
 * entity of an app in an org only where a stored perm_userperm record (user, org, app, entity,
 * permitem) says so; nothing is granted by default, and nothing is cached.
 */
public final class PermissionServiceHelper {

    private static final String PERMISSIONS = "perm_userperm";

    private PermissionServiceHelper() {
    }

    /**
     * @return 1 when the user holds the item in the org, else 0
     */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return getAllPermissionOrgs(userId, appId, entityNum, permItemId).contains(orgId) ? 1 : 0;
    }

    /**
     * @return the orgs where the user holds the item
     */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
            .and(new QFilter("entity", "=", entityNum)).and(new QFilter("permitem", "=", permItemId));
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject permission : QueryServiceHelper.query(PERMISSIONS, "org", filter.toArray())) {
            orgs.add(permission.getLong("org"));
        }
        return orgs;
    }

    /**
     * Nothing is cached, so nothing is cleared.
     */
    public static void clearAllCache() {
        // Every check reads the store.
    }
}
