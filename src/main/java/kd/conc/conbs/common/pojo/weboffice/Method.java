package kd.conc.conbs.common.pojo.weboffice;

import java.util.Map;

/**
 * 编辑器方法调用，表达式中的 $0 等占位符由 params 中同名的键提供
 */
public class Method {
    private String method;
    private Map<String, Object> params;

    public Method(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
