/*
 * Pushes chosen source-bill entries into target bills through the conversion service, then runs
 * one operation, such as save, on the bills it produced. The map of entry id to bill id becomes
 * one selected row per entry, tagged with the source entry key, before the push. A KDBizException
 * from either step becomes a failed ReturnResultInfo with an empty id list rather than escaping to
 * the caller.
 */
package kd.mmc.om.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.OperateOption;
import kd.bos.form.operate.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.om.business.pojo.ReturnResultInfo;

/**
 * 单据转换助手
 */
public final class BotpHelper {

    private BotpHelper() {
    }

    /**
     * 源单分录下推生成目标单，并对目标单执行操作
     *
     * @param entryIdToBillId 源单分录id与源单id
     * @param srcEntity 源单
     * @param srcEntry 源单分录
     * @param targetEntity 目标单
     * @param targetEntry 目标单分录
     * @param opKey 目标单操作，如保存
     * @param customParams 转换自定义参数，按源单分录id给出分录的取值
     * @return 下推结果：是否成功、生成的目标单id、信息
     */
    public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> entryIdToBillId, String srcEntity, String srcEntry,
            String targetEntity, String targetEntry, String opKey, Map<String, String> customParams) {
        // One selected row per map entry, with the value as the bill pk and the key as the entry
        // pk; {11→1, 12→1} gives two rows of bill 1.
        List<ListSelectedRow> selectedRows = new ArrayList<>(entryIdToBillId.size());
        for (Map.Entry<Long, Long> entry : entryIdToBillId.entrySet()) {
            ListSelectedRow row = new ListSelectedRow(entry.getValue());
            row.setEntryEntityKey(srcEntry);
            row.setEntryPrimaryKeyValue(entry.getKey());
            selectedRows.add(row);
        }
        try {
            DynamicObject[] targetBills = ConvertServiceHelper.push(srcEntity, targetEntity, targetEntry, selectedRows, customParams);
            // The operation acts on exactly the bills that push returned.
            OperationResult result = OperationServiceHelper.executeOperate(opKey, targetEntity, targetBills, new OperateOption());
            // The success flag and the ids come from the operation result, not from the push.
            return new ReturnResultInfo(result.isSuccess(), result.getSuccessPkIds(), result.getMessage());
        } catch (KDBizException e) {
            // Only KDBizException is caught here; other exceptions propagate.
            return new ReturnResultInfo(false, new ArrayList<>(0), e.getMessage());
        }
    }
}
