// Stand-in for the platform's event service: the business-event centre runs the handler subscribed to the event number.
package kd.bos.servicehelper.workflow;

import kd.bos.host.Events;
import kd.bos.host.Session;

public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String variables) {
        Session session = Session.current();
        if (session != null) {
            session.print("[event] " + eventNumber + " " + variables);
        }
        Events.raise(eventNumber, variables);
    }
}
