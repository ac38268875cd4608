/*
 * Builds conversion parameters for pushing purchase orders into receipt or completion inbound
 * bills. The target is chosen by push button key through a fixed two-entry map.
 */
package kd.mmc.om.common.order;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.runtime.ConvertOpParameter;

/**
 * 委外工单业务助手
 */
public final class OrderBusinessHelper {

    /** 采购订单 */
    private static final String PUR_ORDER = "pm_purorderbill";

    /** 下推按钮与目标单据：收货单、委外完工入库单 */
    private static final Map<String, String> RECEIVE_TARGETS = new HashMap<>(2);

    static {
        RECEIVE_TARGETS.put("ompushreceive", "im_receiptbill");
        RECEIVE_TARGETS.put("ompushomcmplin", "im_omcmplinbill");
    }

    private OrderBusinessHelper() {
    }

    /**
     * 采购订单下推收货、完工入库的转换参数，选中行由调用方设置
     *
     * @param type 下推按钮标识：ompushreceive 或 ompushomcmplin
     * @return 转换参数
     */
    public static ConvertOpParameter getReceiveConvertOpParameter(String type) {
        // Selected rows are left unset here.
        ConvertOpParameter parameter = new ConvertOpParameter();
        parameter.setSourceEntityNumber(PUR_ORDER);
        // A key outside the map gives null, which leaves the target entity number null.
        parameter.setTargetEntityNumber(RECEIVE_TARGETS.get(type));
        return parameter;
    }
}
