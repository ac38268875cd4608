package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the planning app's data source fetch. A data source is a stored msplan_datasource
 * record naming an entity, its entry, and conditions rows (field, compare, value) that the entry
 * rows it gives meet.
 */
public final class DataSourceFetchDataUtil {

    private DataSourceFetchDataUtil() {
    }

    /**
     * @param dataSourceId the data source
     * @param params unused run parameters
     * @return one row per matching entry row, its id in column entryentity.billentryid
     */
    public static DataSet getDataSetByModel(Long dataSourceId, Map<String, Object> params) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "msplan_datasource");
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject condition : dataSource.getDynamicObjectCollection("conditions")) {
            filters.add(new QFilter(condition.getString("field"), condition.getString("compare"), condition.get("value")));
        }
        return QueryServiceHelper.queryDataSet("getDataSetByModel", dataSource.getString("entity"),
            dataSource.getString("entry") + ".id entryentity.billentryid", filters.toArray(new QFilter[0]), null);
    }
}
