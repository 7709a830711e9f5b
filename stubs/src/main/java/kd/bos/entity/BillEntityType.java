// Stand-in for the platform's bill entity type; its bill number field is "billno".
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }
}
