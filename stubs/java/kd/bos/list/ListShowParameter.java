package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform's list show parameter: the list of a bill (billFormId, also
 * handed to the list as custom parameter "billFormId"), its filters and selection mode.
 */
public class ListShowParameter extends FormShowParameter {

    private static final String BILL_FORM_ID = "billFormId";

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    private String billFormId;

    private boolean multiSelect = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        setCustomParam(BILL_FORM_ID, billFormId);
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + (multiSelect ? " multi-select" : " single-select")
            + " filters " + listFilterParameter.getQFilters();
    }
}
