package unnamed;

import com.belnelor.jamse.Event;
import com.belnelor.jamse.EventManager;

/** A receiver of the events that EventManager hands on. */
public interface a
{
    void receiveEvent(EventManager em, Event event);
}
