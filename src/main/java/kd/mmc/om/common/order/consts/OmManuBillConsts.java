/*
 * Holds the entry field keys used to lock or allow editing on change bill rows, and hands out
 * copies of the arrays.
 */
package kd.mmc.om.common.order.consts;

/**
 * 委外工单变更单字段常量
 */
public final class OmManuBillConsts {

    /** 变更类型为修改的分录可编辑字段类型 */
    private static final String ENTRY_FIELDS_MODIFY = "a";

    /**
     * 分录明细中的可编辑字段：变更或取消的分录点击时锁定
     */
    private static final String[] OTHER_FIELDS = {"entrymaterial", "entrybatchno", "entryauxproperty", "entryyieldrate",
        "entryestscrapqty", "entryinwardept", "entrywarehouse", "entrylocation", "entryiscontrolqty", "entryinwarmax",
        "entryinwarmin", "entryrcvinhighlimit", "entryrcvinlowlimit", "entryoutputoperation", "entryunit",
        "entrybaseunit", "entrybaseqty", "entryauxptyunit", "entryauxptyqty"};

    /**
     * 变更类型为修改的分录保持可编辑的字段；采购组织、供应商按是否已下推另行控制
     */
    private static final String[] MODIFY_ENTRY_FIELDS = {"qty", "baseqty", "planpreparetime", "planbegintime",
        "planendtime", "warehouse", "location", "inwardept", "remark"};

    private OmManuBillConsts() {
    }

    /**
     * 分录明细中变更、取消行需锁定的字段
     *
     * @return 字段标识
     */
    public static String[] getOtherFields() {
        // clone gives each caller a fresh array, so changing the result cannot alter the shared
        // constant.
        return OTHER_FIELDS.clone();
    }

    /**
     * 按类型取分录可编辑字段
     *
     * @param type 类型，"a" 为变更类型为修改的分录
     * @return 字段标识，其他类型为空
     */
    public static String[] getEntryFields(String type) {
        // Only the exact string "a" returns the modify fields; null or any other type returns an
        // empty array. Calling equals on the constant avoids a NullPointerException for a null
        // type.
        return ENTRY_FIELDS_MODIFY.equals(type) ? MODIFY_ENTRY_FIELDS.clone() : new String[0];
    }
}
