// Stand-in for the platform's form status: a new record, an editable one, or one only viewed.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
