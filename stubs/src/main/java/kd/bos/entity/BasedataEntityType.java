// Stand-in for the platform's base data entity type; its number field is "number".
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "number";
    }
}
