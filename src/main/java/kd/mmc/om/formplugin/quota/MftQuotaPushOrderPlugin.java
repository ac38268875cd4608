/*
 * Form plugin for a quota push page. When the page opens, it reads the source bill entries passed
 * in by the caller and sends their open base quantities to a quota service. The service splits
 * each entry by supplier rank, and one result row is filled per share. Editing a result row's
 * quota quantity recomputes its base and auxiliary quantities. The generateorder operation first
 * needs a business time, which beforeDoOperation enforces. It then groups the selected rows by
 * supplier and pushes each group to a target bill. If every group succeeds, the business time and
 * success list are returned to the parent and the page closes.
 */
package kd.mmc.om.formplugin.quota;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.util.JSONUtils;
import kd.mmc.om.business.helper.BotpHelper;
import kd.mmc.om.business.pojo.ReturnResultInfo;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * 委外采购订单配额下推界面
 */

@SuppressWarnings("all")
public class MftQuotaPushOrderPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(MftQuotaPushOrderPlugin.class);
    /**
     * Measure unit entity, loaded from cache in one batch for every unit id used by the queried
     * entries.
     */
    private static final String BD_MEASUREUNITS = "bd_measureunits";

    private static final String BD_MEASUREUNITS_ID = "id";
    private static final String ORG = "org";
    /**
     * Custom parameter key whose value is the list of source bill entry ids to split.
     */
    private static final String ENTRYID ="entryid";
    private static final String BILLENTRY = "billentry";
    private static final String SAVE="save";
    private static final String SUCCESSLIST="successlist";
    /**
     * Key and value put into every push parameter map, next to the business time and the per-entry
     * JSON.
     */
    private static final String ISQUOTA = "isquota";
    private static final String QUOTA = "quota";

    /**
     * Builds the result entry. It reads the match keys of the quota scheme and queries only the
     * source fields those keys need. It sends one data map per source entry to the quota
     * calculation service, then creates one result row per supplier share that succeeded. The page
     * is left without rows and shows a tip if the scheme has no match keys, the procedure field is
     * missing, or the calculation fails.
     */
    @Override
    public void afterCreateNewData(EventObject evt){
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Long> applyBillEntryId =(List<Long>) formShowParameter.getCustomParam(ENTRYID);
        String bizTime = String.valueOf(getModel().getValue("biztime"));
        Long quotaScheme = (Long) formShowParameter.getCustomParam("quotascheme");
        String entityName = (String) formShowParameter.getCustomParam("entityid");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        EntityType entryEntityType = (EntityType) dataEntityType.getAllEntities().get(BILLENTRY);
        // The match keys returned for the scheme decide which of org, material, validdate and
        // procedure are queried and sent.
        Set<String> matchKeys = (Set<String>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "msbdQuotaService", "quotaQueryMatchKey", new Object[]{quotaScheme});
        if (matchKeys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到配额应用方案，或匹配条件为空。" , "MftQuotaPushOrderPlugin_0", "mmc-om-formplugin", new Object[0]));
            return;
        }
        QFilter qFilter = new QFilter("billentry.id", "in", applyBillEntryId);
        Set<String> selectlistFields=new HashSet<>(10);
        if (matchKeys.contains(ORG)) {
            selectlistFields.add(ORG);
        }
        if (matchKeys.contains("material")) {
            selectlistFields.add("billentry.material");
            selectlistFields.add("billentry.materialmasterid");
        }
        if (matchKeys.contains("procedure")) {
            // A procedure match key needs a workproid property on the source entry type; otherwise
            // the page stops with a tip before querying.
            if (null==entryEntityType.findProperty("workproid")) {
                this.getView().showTipNotification(ResManager.loadKDString("配额应用方案匹配条件中，“工序”在单据中不存在，请检查配额应用方案配置。" ,
                        "MftQuotaPushOrderPlugin_10", "mmc-om-formplugin", new Object[0]));
                return;
            }
            selectlistFields.add("billentry.workproid");
        }
        // Ids and quantity and unit fields are always queried, whatever the match keys are.
        Collections.addAll(selectlistFields, new String[]{"id", "billno", "billentry.id", "billentry.seq"});
        Collections.addAll(selectlistFields, new String[]{"billentry.qty", "billentry.joinqty", "billentry.unit", "billentry.baseqty", "billentry.joinbaseqty", "billentry.baseunit", "billentry.auxqty", "billentry.auxunit"});
        String selectFields = selectlistFields.stream().collect(Collectors.joining(","));
        // Returns one row per source entry, ordered by entry id, because the filter and select
        // fields are on billentry.
        DynamicObjectCollection rows=QueryServiceHelper.query(entityName,selectFields,new QFilter[]{qFilter},"billentry.id");
        if(!rows.isEmpty()){
            Integer dataNum= rows.size();
            Map<String,Object> quotaCalParam=new HashMap<>(16);
            Map<String,Map<String,Object>> dataInfos=new LinkedHashMap<>(16);
            for (DynamicObject row : rows) {
                Map<String,Object> dataInfo=new HashMap<>(16);
                if(matchKeys.contains(ORG)) {
                    dataInfo.put(ORG, row.get(ORG));
                }
                if (matchKeys.contains("material")) {
                    // The material master id is preferred. When it is null or 0, the master id is
                    // taken from the cached material record, and 0 is sent if that record is not
                    // found.
                    if (row.get("billentry.materialmasterid") != null && !row.get("billentry.materialmasterid").equals(0L)) {
                        dataInfo.put("material", row.get("billentry.materialmasterid"));
                    } else {
                        DynamicObject materialpur =MaterialQueryHelper.getDataCacheByID(row.get("billentry.material"));
                        dataInfo.put("material", (materialpur == null) ? 0L : materialpur.get("masterid"));
                    }
                }
                if(matchKeys.contains("validdate")){
                    dataInfo.put("validdate",bizTime);
                }
                if(matchKeys.contains("procedure")){
                    dataInfo.put("procedure",row.get("billentry.workproid"));
                }
                // Only the open quantity is offered for quota, for example base quantity 100 minus
                // joined base quantity 30 gives 70.
                BigDecimal quotaQty = row.getBigDecimal("billentry.baseqty").subtract( row.getBigDecimal("billentry.joinbaseqty"));
                dataInfo.put("baseQty",quotaQty);
                dataInfo.put("baseUnit",row.get("billentry.baseunit"));
                // Keyed by the entry id as text, so that each result's dataKey can be matched back
                // to its row below.
                dataInfos.put(row.get("billentry.id").toString(),dataInfo);
            }
            quotaCalParam.put("quotaSchemeID",quotaScheme);
            quotaCalParam.put("dataInfos",dataInfos);
            Map<String,Object> quotaResult=(Map<String,Object>) DispatchServiceHelper.invokeBizService("mpscmm","msbd","msbdQuotaService","quotaCalculateService",new Object[]{quotaCalParam});
            Boolean isSuccess = (Boolean) quotaResult.get("success");
            // A missing success flag counts as failure. The service detail, if non-empty, is shown
            // inside the generic message.
            if (isSuccess == null || !isSuccess) {
                if (quotaResult.get("detail") == null || quotaResult.get("detail").equals("")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请检查委外配额定义、配额应用方案配置或匹配条件的符合情况。", "MftQuotaPushOrderPlugin_2", "mmc-om-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("所选数据%1$s" , "MftQuotaPushOrderPlugin_1", "mmc-om-formplugin", new Object[0]), quotaResult.get("detail")));
                }
                return;
            }
            log.info("配额结果呈现到界面开始：" + LocalDateTime.now());
            List<Map<String,Object>> quotaRecordDetails= (List<Map<String, Object>>) quotaResult.get("quotaRecordDetails");
            if(quotaRecordDetails!=null) {
                // Collects every unit id once, so units can be loaded in one cache call. The
                // auxiliary unit is added only when it is set and non-zero.
                HashSet<Long> unitColl = new HashSet<>(rows.size());
                Map<Long, Long> idMap = new HashMap<>(rows.size());
                for (DynamicObject row : rows) {
                    Long unitId = row.getLong("billentry.unit");
                    Long baseUnitId = row.getLong("billentry.baseunit");
                    Long auxUnitId = row.getLong("billentry.auxunit");
                    unitColl.add(unitId);
                    unitColl.add(baseUnitId);
                    if(auxUnitId!=null && auxUnitId!=0){
                        unitColl.add(auxUnitId);
                    }
                    Long entryId = row.getLong("billentry.id");
                    Long billId = row.getLong("id");
                    // Maps each source entry id to its bill id, so result rows can carry the
                    // source bill id needed for the push.
                    idMap.put(entryId, billId);
                }
                QFilter unitFilter = new QFilter("id", "in", unitColl);
                Map<Object, DynamicObject> units = BusinessDataServiceHelper.loadFromCache(BD_MEASUREUNITS, new QFilter[]{unitFilter});
                // Running index of result rows across all source entries and ranks. Its final
                // value is the total number of rows created.
                int rowId=0;
                for (DynamicObject rowData : rows) {
                    // Each query row is compared with every result detail. Only details flagged
                    // dataSuccess whose dataKey equals this entry id produce rows.
                    for (int n = 0; n < quotaRecordDetails.size(); n++) {
                        Map<String,Object> recordDetail=quotaRecordDetails.get(n);
                        if (recordDetail.get("dataSuccess") != null && (Boolean) recordDetail.get("dataSuccess")) {
                            if (rowData.getString("billentry.id").equals(recordDetail.get("dataKey").toString())) {
                                Map<Integer, List<Map<String,Object>>> quotaInfos = (Map<Integer, List<Map<String,Object>>>) recordDetail.get("quotaCalculateResultInfos");
                                if(quotaInfos!=null) {
                                    // 按供应排名依次取配额结果
                                    for (int m = 1; m < 999; m++) {
                                        // Ranks from 1 to 998 are tried in order, and ranks with
                                        // no list are skipped, so rows appear grouped by ascending
                                        // supply rank.
                                        List<Map<String,Object>> quotaedInfoLst = quotaInfos.get(m);
                                        if(quotaedInfoLst!=null) {
                                            // Rows are appended in a batch and then filled by
                                            // rowId. This relies on the entry being empty before
                                            // the first batch, so that rowId equals the index of
                                            // the first new row.
                                            model.batchCreateNewEntryRow("resultentryentity", quotaedInfoLst.size());
                                            BigDecimal qtyZero = BigDecimal.ZERO;
                                            for (int i = 0; i < quotaedInfoLst.size(); i++) {
                                                // A missing max, min or package quantity becomes
                                                // zero, so the BigDecimal constructor always
                                                // receives a number.
                                                BigDecimal maxBaseQty = new BigDecimal((quotaedInfoLst.get(i).get("maxBaseQty")!= null) ? quotaedInfoLst.get(i).get("maxBaseQty").toString() : qtyZero.toString());
                                                BigDecimal minBaseQty = new BigDecimal((quotaedInfoLst.get(i).get("minBaseQty")!= null) ? quotaedInfoLst.get(i).get("minBaseQty").toString() : qtyZero.toString());
                                                BigDecimal packageBaseQty = new BigDecimal((quotaedInfoLst.get(i).get("packageBaseQty")!= null) ? quotaedInfoLst.get(i).get("packageBaseQty").toString() : qtyZero.toString());
                                                model.setValue("supplyrank", m, rowId);
                                                model.setValue("resultmaterial", rowData.getLong("billentry.material"), rowId);
                                                model.setValue("resultsupplier", quotaedInfoLst.get(i).get("supplier"), rowId);
                                                model.setValue("quotarate", quotaedInfoLst.get(i).get("quotarate"), rowId);
                                                // The quotaed base quantity fills the allotted
                                                // quantity. The source-adjusted base quantity
                                                // becomes the row's base, quota and auxiliary
                                                // quantity.
                                                BigDecimal allotbaseqty = new BigDecimal((quotaedInfoLst.get(i).get("quotaedBaseQty")!= null) ? quotaedInfoLst.get(i).get("quotaedBaseQty").toString() : qtyZero.toString());
                                                BigDecimal baseQty = new BigDecimal((quotaedInfoLst.get(i).get("srcAdjustBaseQty")!= null) ? quotaedInfoLst.get(i).get("srcAdjustBaseQty").toString() : qtyZero.toString());
                                                // Units are looked up in the batch-loaded map. A
                                                // unit not found gives id 0 for the conversions and
                                                // an empty unit on the row.
                                                DynamicObject baseUnit = units.get(rowData.getLong("billentry.baseunit"));
                                                Long baseUnitId = baseUnit == null ? 0L : baseUnit.getLong("id");
                                                DynamicObject unit = units.get(rowData.getLong("billentry.unit"));
                                                Long unitId = unit == null ? 0L : unit.getLong("id");
                                                DynamicObject auxUnit = units.get(rowData.getLong("billentry.auxunit"));
                                                Long auxUnitId = auxUnit == null ? 0L : auxUnit.getLong("id");
                                                // Entry-unit quantities are only computed when the
                                                // service returns a material id. Without it,
                                                // quotaqty, allotqty, auxqty and the limits stay
                                                // unset while baseqty is still filled.
                                                if (quotaedInfoLst.get(i).get("material") != null) {
                                                    Long materialID = Long.valueOf(quotaedInfoLst.get(i).get("material").toString());
                                                    // Converts a base quantity into the entry unit using
                                                    // the material's conversion. The target unit comes
                                                    // first, then the base unit as source, the same
                                                    // order propertyChanged uses in reverse.
                                                    BigDecimal qty = UnitConvertHelper.calculateNewQty(baseQty, unitId, baseUnitId, materialID, new StringBuilder());
                                                    BigDecimal allotqty = UnitConvertHelper.calculateNewQty(allotbaseqty, unitId, baseUnitId, materialID, new StringBuilder());
                                                    BigDecimal auxQty = UnitConvertHelper.calculateNewQty(baseQty, auxUnitId, baseUnitId, materialID, new StringBuilder());
                                                    BigDecimal maxQty = UnitConvertHelper.calculateNewQty(maxBaseQty, unitId, baseUnitId, materialID, new StringBuilder());
                                                    BigDecimal minQty = UnitConvertHelper.calculateNewQty(minBaseQty, unitId, baseUnitId, materialID, new StringBuilder());
                                                    model.setValue("quotaqty", qty, rowId);
                                                    model.setValue("allotqty",allotqty,rowId);
                                                    model.setValue("auxqty",auxQty,rowId);
                                                    model.setValue("maxbillqty",maxQty,rowId);
                                                    model.setValue("minbillqty",minQty,rowId);
                                                }

                                                model.setValue("baseqty", baseQty, rowId);
                                                model.setValue("baseunit", baseUnit, rowId);
                                                model.setValue("resultunit", unit, rowId);
                                                model.setValue("auxunit", auxUnit, rowId);

                                                model.setValue("packagebatchqty", packageBaseQty, rowId);
                                                // The supplier quota record and the calculation rule
                                                // are loaded from cache per result row, by the ids
                                                // the service returned.
                                                DynamicObject purQuota= BusinessDataServiceHelper.loadSingleFromCache("pm_purquota",new QFilter[]{new QFilter("id","in",quotaedInfoLst.get(i).get("quotaId"))});
                                                model.setValue("purquotanum",purQuota,rowId);
                                                DynamicObject quotacalrule=BusinessDataServiceHelper.loadSingleFromCache("msbd_quotacalrule",new QFilter[]{new QFilter("id","in",recordDetail.get("quotaCalRuleID"))});
                                                model.setValue("quotacalrule",quotacalrule,rowId);
                                                // The source entry and bill ids stored here are what
                                                // createOrder later uses as push sources and as the
                                                // keys of the per-entry parameters.
                                                model.setValue("srcbillentryid",rowData.getLong("billentry.id"),rowId);
                                                model.setValue("srcbillid",idMap.get(rowData.get("billentry.id")),rowId);
                                                rowId++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The message reports the selected entry count, the number of result details and
                // the number of created rows. For example, 2 selected entries split across 3
                // suppliers each would give 2, 2 and 6.
                String result =String.format(ResManager.loadKDString("根据配额计算，选中的%1$s行申请单分录中有%2$s行被拆分为%3$s行。" , "MftQuotaPushOrderPlugin_3", "mmc-om-formplugin", new Object[0]),dataNum,quotaRecordDetails.size(),rowId);
                Label labelAp=this.getView().getControl("labelap");
                labelAp.setText(result);
                log.info("配额结果呈现到界面结束：" + LocalDateTime.now());
            }
        }
    }

    /**
     * Cancels any operation while the order date is empty, so createOrder can read biztime without
     * a null check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Date biztime=(Date) model.getValue("biztime");
        if(biztime==null){
            view.showTipNotification(ResManager.loadKDString("请选择订单日期。" , "MftQuotaPushOrderPlugin_4", "mmc-om-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }



    /**
     * Keeps base and auxiliary quantities in step when the user edits a row's quota quantity in
     * the result unit.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = getModel();
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            DynamicObject dataEntity = changeData.getDataEntity();
            int rowIndex = changeData.getRowIndex();

            // An unchanged value, whether both null, equal, the same referenced record or the same
            // numeric value, ends handling of the whole change set.
            if (newValue == null && oldValue == null) {
                return;
            } else if (newValue != null && newValue.equals(oldValue)) {
                return;
            } else if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
                    && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                return;
            } else if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                    && ((BigDecimal) oldValue).compareTo((BigDecimal)newValue) == 0) {
                return;
            }

            if ("quotaqty".equals(fieldKey)) {
                DynamicObject auxUnit = dataEntity.getDynamicObject("auxunit");
                Long auxUnitId = auxUnit == null ? 0L : auxUnit.getLong("id");
                DynamicObject material = dataEntity.getDynamicObject("resultmaterial");
                // Without a material master no conversion is possible, so the quantities are left
                // as they are.
                DynamicObject masterid = material.getDynamicObject("masterid");
                if (null==masterid)
                    return;
                Long materialmasterid = (Long) masterid.getPkValue();
                DynamicObject baseUnit = dataEntity.getDynamicObject("baseunit");
                Long baseUnitId = baseUnit == null ? 0L : baseUnit.getLong("id");
                DynamicObject resultUnit = dataEntity.getDynamicObject("resultunit");
                Long resultUnitId = resultUnit == null ? 0L : resultUnit.getLong("id");
                BigDecimal resultQty = (BigDecimal) newValue;
                // Converts the new quota quantity from the row's result unit back to its base
                // unit. For example, 2 boxes of 12 pieces would give a base quantity of 24.
                BigDecimal baseUnitQty = UnitConvertHelper.calculateNewQty(resultQty, baseUnitId, resultUnitId, materialmasterid,
                        new StringBuilder());
                model.setValue("baseqty", baseUnitQty, rowIndex);
                String unitConvertDir = masterid.getString("unitconvertdir");
                // The auxiliary quantity is recomputed only when the material's conversion
                // direction is A or C. Otherwise it keeps its earlier value.
                if (StringUtils.equals("A", unitConvertDir) || StringUtils.equals("C", unitConvertDir)) {
                    BigDecimal changeAuxQty = UnitConvertHelper.calculateNewQty(resultQty, auxUnitId, resultUnitId, materialmasterid,
                            new StringBuilder());
                    model.setValue("auxqty", changeAuxQty, rowIndex);
                }
            }
        }
    }


    /**
     * Handles generateorder. Every selected row must have a non-zero quota quantity, at least one
     * row must be selected, and then the selected rows are grouped by supplier and pushed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if ("generateorder".equals(key)) {
            DynamicObject bill = model.getDataEntity(true);
            DynamicObjectCollection entryRow = bill.getDynamicObjectCollection("resultentryentity");
            List<Integer>qtyEmptyRow=new ArrayList<>(10);
            EntryGrid entry=this.getControl("resultentryentity");
            int[] selectRows =entry.getSelectRows();
            // The count is capped at the entry size, and each selected row is checked. Recorded row
            // numbers are 1-based, and only whether any exist is used.
            int size= selectRows.length>entryRow.size()?entryRow.size():selectRows.length;
            for (int rowIndex=0;rowIndex<size;rowIndex++) {
                DynamicObject row=entryRow.get(selectRows[rowIndex]);
                BigDecimal quotaqty= row.getBigDecimal("quotaqty");
                // A single selected row with quota quantity zero stops the whole push with one
                // tip.
                if (BigDecimal.ZERO.compareTo(quotaqty)==0){
                    int rowNum=selectRows[rowIndex]+1;
                    qtyEmptyRow.add(rowNum);
                }
            }
            if(qtyEmptyRow.size()>0){
                view.showTipNotification(ResManager.loadKDString("请填写“配额数量”。" , "MftQuotaPushOrderPlugin_5", "mmc-om-formplugin", new Object[0]));
                return;
            }
            // With no selection the zero-quantity loop runs zero times, so this tip is the one
            // shown.
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行" , "MftQuotaPushOrderPlugin_6", "mmc-om-formplugin", new Object[0]));
            } else {
                // Rows are grouped by supplier primary key, so each supplier becomes a separate
                // push in createOrder.
                ArrayListValuedHashMap<Long, DynamicObject> map = new ArrayListValuedHashMap<>(selectRows.length);
                for (int i = 0; i < selectRows.length; i++) {
                    int rowIndex = selectRows[i];
                    DynamicObject supplier = (DynamicObject) this.getModel().getValue("resultsupplier", rowIndex);
                    Long supplierId = (Long) supplier.getPkValue();
                    DynamicObject row = this.getModel().getEntryRowEntity("resultentryentity", rowIndex);
                    map.put(supplierId, row);
                }
                this.createOrder(selectRows, map);
            }
        }
    }


    /**
     * 生成订单
     *
     * @param selectRows 选中的行
     * @param rowSupplier 按供应商分组的分录行
     */
    protected void createOrder(int[] selectRows, MultiValuedMap<Long, DynamicObject> rowSupplier) {
        // The source id map, the parameter map and the per-entry map are reused for each supplier
        // group and are cleared after use.
        Map<Long, Long> sourceIdMap = new HashMap<>(selectRows.length);
        Map<String, String> param = new HashMap<>(selectRows.length);
        Map<String,Object> subParam=new HashMap<>(16);
        // Keyed by outcome, so it holds at most one success and one failure message. A later group
        // with the same outcome replaces the earlier message.
        Map<Boolean,String> isSuccess= new HashMap<>(rowSupplier.size());
        List<Object> successList = new ArrayList<>(selectRows.length);
        Date bizTime = (Date) this.getModel().getValue("biztime");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityName = (String)formShowParameter.getCustomParam("entityid");
        // Each supplier group is pushed on its own with its own parameters. Groups pushed before a
        // failing group are not rolled back here.
        for (Long groupKey : rowSupplier.keySet()) {
            // The business time is passed as epoch milliseconds in text form.
            param.put("biztime", String.valueOf(bizTime.getTime()));
            param.put(ISQUOTA, QUOTA);
            Collection<DynamicObject> groupValue = rowSupplier.get(groupKey);
            for (DynamicObject entryRow : groupValue) {
                BigDecimal baseQty=entryRow.getBigDecimal("baseqty");
                // Rows with base quantity zero are left out of the push. A null base quantity is
                // not skipped.
                if(baseQty!=null && baseQty.compareTo(BigDecimal.ZERO)==0){
                    continue;
                }
                subParam.put("supplier",entryRow.getDynamicObject("resultsupplier").getPkValue());
                subParam.put("qty",entryRow.getBigDecimal("quotaqty"));
                subParam.put("baseqty",baseQty);
                subParam.put("auxqty",entryRow.getBigDecimal("auxqty"));
                try {
                    // The parameter key is the source entry id and the value is that row's
                    // supplier and quantities as JSON. Two rows in one group with the same source
                    // entry would leave only the later one.
                    param.put(entryRow.get("srcbillentryid").toString(), JSONUtils.toString(subParam));
                } catch (IOException e) {
                    log.error(e.fillInStackTrace());
                    throw new KDBizException(ResManager.loadKDString("JSON转换异常。" , "MftQuotaPushOrderPlugin_7", "mmc-om-formplugin", new Object[0]));
                }
                Long billEntryID = entryRow.getLong("srcbillentryid");
                Long billID = entryRow.getLong("srcbillid");
                sourceIdMap.put(billEntryID, billID);
                // The per-entry map is cleared only after it has been serialized, so reusing it
                // does not change earlier JSON values.
                subParam.clear();
            }
            // The source entity maps to a target entity and entry. An unmapped source stops the
            // push with an error.
            String targetBySrcBill = this.getTargetBySrcBill(entityName);
            if (StringUtils.isEmpty(targetBySrcBill)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据实体%1$s未获取到分录配置信息。" , "MftQuotaPushOrderPlugin_8", "mmc-om-formplugin", new Object[0]), entityName));
            }
            // The first part is the target bill entity and the second is its entry, as the push
            // helper expects.
            String[] split = targetBySrcBill.split(",");
            // Generates and saves target bills from the collected source entries, passing the
            // quota parameters.
            ReturnResultInfo resultInfo = BotpHelper.botpGenerateTargetBill(sourceIdMap,entityName,BILLENTRY,split[0],split[1],SAVE,param);
            if(resultInfo.isSuccess()){
                successList.addAll(resultInfo.getSuccessList());
            }
            isSuccess.put(resultInfo.isSuccess(),resultInfo.getMessage());
            // Cleared so that the next supplier group starts with only its own entries.
            param.clear();
            sourceIdMap.clear();
        }
        boolean allSuccess=true;
        String message =null;
        // Looks for a failure outcome. If one is found, its message is shown and the page stays
        // open.
        for (Map.Entry<Boolean, String> entryInfo:isSuccess.entrySet()) {
            if(entryInfo.getKey()!=null && entryInfo.getKey().equals(false)) {
                message=entryInfo.getValue();
                allSuccess=false;
                break;
            }
        }
        // Only when no group failed does the parent receive the business time and the combined
        // success lists, after which the page closes.
        if(allSuccess) {
            Map<String,Object> returnData=new HashMap<>(2);
            returnData.put("biztime",bizTime);
            returnData.put(SUCCESSLIST,successList);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else{
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("所选数据下推%1$s。" , "MftQuotaPushOrderPlugin_9", "mmc-om-formplugin", new Object[0]),message));
        }
    }

    /**
     * Maps each supported source bill entity to "target entity,target entry"; any other source
     * returns null.
     */
    private  String getTargetBySrcBill(String srcBill) {
        HashMap<String, String> mapping = new HashMap<>(2);
        mapping.put("pm_outapplybill", "pm_om_purorderbill,billentry");
        mapping.put("pm_purapplybill", "om_mftorder,treeentryentity");
        return mapping.get(srcBill);
    }


}
