package kd.bos.entity.botp.runtime;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Stand-in for the host platform's push parameter: from which bill to which, for which rows.
 */
public class ConvertOpParameter {

    private String sourceEntityNumber;

    private String targetEntityNumber;

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
