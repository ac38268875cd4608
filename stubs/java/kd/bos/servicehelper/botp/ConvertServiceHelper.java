package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's bill conversion (push): one target bill per source bill, one
 * target entry row per source entry row, taking the source's same-named fields and then the
 * values that the custom parameters hold, as JSON, under the source entry's id; each target row
 * is linked back by srcbillid and srcbillentryid.
 */
public final class ConvertServiceHelper {

    private static final Set<String> OWN_KEYS = Set.of("id", "seq", "billno");

    private ConvertServiceHelper() {
    }

    /**
     * @param sourceEntity source bill
     * @param targetEntity target bill
     * @param targetEntry target entry
     * @param selectedRows source entry rows, each with its bill, entry key and entry id
     * @param customParams JSON values per source entry id
     * @return the new target bills, not yet saved
     */
    public static DynamicObject[] push(String sourceEntity, String targetEntity, String targetEntry,
            List<ListSelectedRow> selectedRows, Map<String, String> customParams) {
        DataStore store = DataStore.current();
        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        for (ListSelectedRow row : selectedRows) {
            DynamicObject source = store.load(sourceEntity, row.getPrimaryKeyValue());
            DynamicObject sourceRow = source == null ? null : source.getDynamicObjectCollection(row.getEntryEntityKey()).stream()
                .filter(entry -> DynamicObject.toLong(entry.getPkValue()) == DynamicObject.toLong(row.getEntryPrimaryKeyValue()))
                .findFirst().orElse(null);
            if (sourceRow == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("源单%1$s分录%2$s不存在", "ConvertServiceHelper_0", "bos-botp"),
                    sourceEntity, row.getEntryPrimaryKeyValue()));
            }
            DynamicObject target = targets.computeIfAbsent(source.getPkValue(), key -> copyFields(source, store.fromJson(targetEntity, new JSONObject())));
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetEntry);
            DynamicObject targetRow = copyFields(sourceRow, targetRows.addNew());
            targetRow.set("id", store.newId());
            targetRow.set("seq", (long) targetRows.size());
            String values = customParams.get(String.valueOf(row.getEntryPrimaryKeyValue()));
            if (values != null) {
                ((JSONObject) DataStore.normalize(JSON.parseObject(values))).forEach(targetRow::set);
            }
            targetRow.set("srcbillid", source.getPkValue());
            targetRow.set("srcbillentryid", sourceRow.getPkValue());
        }
        return targets.values().toArray(new DynamicObject[0]);
    }

    private static DynamicObject copyFields(DynamicObject from, DynamicObject to) {
        for (String key : from.keys()) {
            Object value = from.getRaw(key);
            if (!OWN_KEYS.contains(key) && !(value instanceof DynamicObjectCollection)) {
                to.set(key, value);
            }
        }
        return to;
    }
}
