/*
 * Implementations that don't handle an event hand it on with em.passOn.
 */
package unnamed;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.EventManager;

/** A receiver of the events that EventManager hands on. */
public interface EventListener
{
    void receiveEvent(EventManager em, Event event);
}
