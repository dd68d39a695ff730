/*
 * Carries one message through the EventManager's listener chain: a sender, a type and id that
 * choose the handler, an optional payload, and the request to show again with the answer; the
 * manager resets listenerIndex for each dispatch and passOn advances it.
 */
package com.belnelor.jamse;

/**
 * One message between the MIDlet, the player canvas and the connection: its type (1 local,
 * 2 player command, 3 request to the PC, 4 connection control, 5 data from the PC) and id.
 */
public class Event
{
    public Object source;
    public int type;
    public int id;
    public Object data;
    /** The request (unnamed.ShowRequest) that is shown again when the answer comes. */
    public Object request;
    /** Position of the listener that holds the event now. */
    int listenerIndex;

    public Event(Object source, int type, int id)
    {
        // Both shorter constructors delegate here, so data and request default to null.
        this(source, type, id, null, null);
    }

    public Event(Object source, int type, int id, Object data)
    {
        this(source, type, id, data, null);
    }

    public Event(Object source, int type, int id, Object data,
        Object request)
    {
        this.source = source;
        this.type = type;
        this.id = id;
        this.data = data;
        this.request = request;
    }
}
