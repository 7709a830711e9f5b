package kd.conc.conbs.common.pojo.weboffice;

import java.util.List;

/**
 * callEditorFunction 指令数据
 */
public class Data {
    private EditorType editorType;
    private List<String> functions;
    private List<Method> methods;

    public EditorType getEditorType() {
        return editorType;
    }

    public void setEditorType(EditorType editorType) {
        this.editorType = editorType;
    }

    public List<String> getFunctions() {
        return functions;
    }

    public void setFunctions(List<String> functions) {
        this.functions = functions;
    }

    public List<Method> getMethods() {
        return methods;
    }

    public void setMethods(List<Method> methods) {
        this.methods = methods;
    }
}
