// Stand-in for the platform's bill type property.
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {
    /** The default bill type of the bill; the metadata defines no bill types, so none. */
    public Long queryDefaultBillType(String billFormId) {
        return null;
    }
}
