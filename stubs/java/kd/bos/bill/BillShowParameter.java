package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform's bill show parameter: a bill by its id, or new data without one.
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    private OperationStatus status = OperationStatus.EDIT;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return super.toString() + " pk " + pkId + " " + status;
    }
}
