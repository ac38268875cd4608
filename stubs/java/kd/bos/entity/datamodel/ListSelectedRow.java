package kd.bos.entity.datamodel;

/**
 * Stand-in for the host platform's selected list row: a bill, optionally one of its entry rows.
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    private Object entryPrimaryKeyValue;

    private String entryEntityKey;

    private String billNo;

    private long mainOrgId;

    /**
     * @param primaryKeyValue the bill's id
     */
    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    @Override
    public String toString() {
        return billNo + "(" + primaryKeyValue + (entryPrimaryKeyValue == null ? "" : "/" + entryPrimaryKeyValue) + ")";
    }
}
