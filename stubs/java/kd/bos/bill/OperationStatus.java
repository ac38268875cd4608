package kd.bos.bill;

/**
 * Stand-in for the host platform's form status.
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
