package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.OperateOption;
import kd.bos.form.operate.OperationResult;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's operation service: "save" writes the bills to the store;
 * other operations leave them as they are.
 */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /**
     * @param operationKey the operation
     * @param entityNumber the bills' entity
     * @param dataEntities the bills
     * @param option operation options
     * @return success, with the bills' ids
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult(true, null);
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add("save".equals(operationKey) ? DataStore.current().save(bill) : bill.getPkValue());
        }
        return result;
    }
}
