// Stand-in for the user centre's product instance: the user centre can't be had here, so none is ever given.
package kd.bos.usercenter.sdk.model;

public class ProductInstance {
    private String name;

    public String getName() {
        return name;
    }
}
