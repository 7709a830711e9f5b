// Stand-in for the platform's client proxy of a view: actions sent to the browser (printed by the session).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object parameter);
}
