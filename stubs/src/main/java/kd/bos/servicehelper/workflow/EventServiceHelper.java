// Stand-in for the platform's event service: the event is printed; no subscriber is registered here.
package kd.bos.servicehelper.workflow;

import kd.bos.host.Session;

public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String variables) {
        Session session = Session.current();
        if (session != null) {
            session.print("[event] " + eventNumber + " " + variables);
        }
    }
}
