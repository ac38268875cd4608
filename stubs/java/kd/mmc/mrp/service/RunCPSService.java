package kd.mmc.mrp.service;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.DataStore;

/**
 * Stand-in for the MRP app's complete-set calculation service (IRunCPSService). It runs no
 * calculation: it stores the calculation log (mrp_cps_calc_log) of the request, holding the plan,
 * the source entity and the [order id, entry id] pairs, and returns the log's id.
 */
public class RunCPSService {

    /**
     * @param planId the complete-set plan
     * @param entity the entity of the orders
     * @param idEntryidValues [order id, entry id] pairs
     * @return the calculation log's id
     */
    public Long startCPS(Object planId, String entity, List<Long[]> idEntryidValues) {
        JSONObject log = new JSONObject();
        log.put("planpro", planId);
        log.put("entity", entity);
        JSONArray pairs = new JSONArray();
        for (Long[] pair : idEntryidValues) {
            JSONObject row = new JSONObject();
            row.put("orderid", pair[0]);
            row.put("orderentryid", pair[1]);
            pairs.add(row);
        }
        log.put("entryentity", pairs);
        DataStore store = DataStore.current();
        return store.save(store.fromJson("mrp_cps_calc_log", log));
    }
}
