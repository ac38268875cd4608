package kd.mpscmm.msbd.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the supply chain master data app's quota service (msbdQuotaService). A quota
 * application scheme is a stored msbd_quotascheme record with its matchkeys and calculation rule
 * (calrule); a quota definition is a stored pm_purquota record (material, org, procedure,
 * startdate, enddate) whose entryentity rows give each supplier its supplyrank, quotarate
 * (percent) and optional packageqty, minqty and maxqty.
 */
public class QuotaService {

    private static final String SCHEME = "msbd_quotascheme";

    private static final String QUOTA = "pm_purquota";

    private static final String VALID_DATE = "validdate";

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * @param schemeId quota application scheme
     * @return its match keys; none when it is not stored
     */
    public Set<String> quotaQueryMatchKey(Long schemeId) {
        return matchKeys(DataStore.current().load(SCHEME, schemeId));
    }

    private static Set<String> matchKeys(DynamicObject scheme) {
        Object keys = scheme == null ? null : scheme.get("matchkeys");
        Set<String> matchKeys = new HashSet<>();
        if (keys != null) {
            ((Collection<?>) keys).forEach(key -> matchKeys.add(key.toString()));
        }
        return matchKeys;
    }

    /**
     * Shares each data info's base quantity among the suppliers of the quota definitions that
     * match its keys, by rate, rounded up to whole packages where one is set.
     *
     * @param params quotaSchemeID, and dataInfos: per data key its match values, baseQty and
     *        baseUnit
     * @return success (some data info matched), detail (those that did not), quotaRecordDetails
     */
    public Map<String, Object> quotaCalculateService(Map<String, Object> params) {
        DynamicObject scheme = DataStore.current().load(SCHEME, params.get("quotaSchemeID"));
        Set<String> keys = matchKeys(scheme);
        Map<String, Map<String, Object>> dataInfos = (Map<String, Map<String, Object>>) params.get("dataInfos");
        List<Map<String, Object>> details = new ArrayList<>();
        StringBuilder failures = new StringBuilder();
        for (Map.Entry<String, Map<String, Object>> dataInfo : dataInfos.entrySet()) {
            Map<Integer, List<Map<String, Object>>> byRank = new TreeMap<>();
            for (DynamicObject quota : DataStore.current().records(QUOTA)) {
                if (matches(quota, dataInfo.getValue(), keys)) {
                    share(quota, dataInfo.getValue(), byRank);
                }
            }
            Map<String, Object> detail = new HashMap<>();
            detail.put("dataKey", dataInfo.getKey());
            detail.put("dataSuccess", !byRank.isEmpty());
            detail.put("quotaCalRuleID", scheme == null ? null : scheme.getRaw("calrule"));
            detail.put("quotaCalculateResultInfos", byRank);
            details.add(detail);
            if (byRank.isEmpty()) {
                failures.append(String.format(ResManager.loadKDString("分录%s未匹配到配额定义；", "QuotaService_0", "mpscmm-msbd"), dataInfo.getKey()));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", details.stream().anyMatch(detail -> (Boolean) detail.get("dataSuccess")));
        result.put("detail", failures.toString());
        result.put("quotaRecordDetails", details);
        return result;
    }

    private static boolean matches(DynamicObject quota, Map<String, Object> dataInfo, Set<String> keys) {
        for (String key : keys) {
            if (VALID_DATE.equals(key)) {
                Date date = parse(String.valueOf(dataInfo.get(VALID_DATE)));
                Date start = (Date) quota.get("startdate");
                Date end = (Date) quota.get("enddate");
                if (date != null && (start != null && date.before(start) || end != null && date.after(end))) {
                    return false;
                }
            } else if (DynamicObject.toLong(quota.getRaw(key)) != DynamicObject.toLong(dataInfo.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static void share(DynamicObject quota, Map<String, Object> dataInfo, Map<Integer, List<Map<String, Object>>> byRank) {
        BigDecimal baseQty = (BigDecimal) dataInfo.get("baseQty");
        for (DynamicObject supplier : quota.getDynamicObjectCollection("entryentity")) {
            BigDecimal rate = supplier.getBigDecimal("quotarate");
            BigDecimal packageQty = supplier.getBigDecimal("packageqty");
            BigDecimal quotaed = new BigDecimal(baseQty.multiply(rate).divide(HUNDRED, 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            BigDecimal adjusted = packageQty.signum() > 0
                ? quotaed.divide(packageQty, 0, RoundingMode.CEILING).multiply(packageQty) : quotaed;
            Map<String, Object> info = new HashMap<>();
            info.put("supplier", supplier.getRaw("supplier"));
            info.put("quotarate", rate);
            info.put("quotaedBaseQty", quotaed);
            info.put("srcAdjustBaseQty", adjusted);
            info.put("maxBaseQty", supplier.getBigDecimal("maxqty"));
            info.put("minBaseQty", supplier.getBigDecimal("minqty"));
            info.put("packageBaseQty", packageQty);
            info.put("material", DynamicObject.toLong(dataInfo.get("material")));
            info.put("quotaId", quota.getPkValue());
            byRank.computeIfAbsent(supplier.getInt("supplyrank"), rank -> new ArrayList<>()).add(info);
        }
    }

    private static Date parse(String date) {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
