package com.belnelor.jamse;

/**
 * One message between the MIDlet, the player canvas and the connection. a_2 is the type (1 local,
 * 2 player command, 3 request to the PC, 4 connection control, 5 data from the PC), b the id.
 */
public class Event
{
    public Object a;
    public int a_2;
    public int b;
    public Object b_2;
    /** The request (unnamed.i) that is shown again when the answer comes. */
    public Object c;
    /** Position of the listener that holds the event now. */
    int d;

    public Event(Object source, int type, int id)
    {
        this(source, type, id, null, null);
    }

    public Event(Object source, int type, int id, Object data)
    {
        this(source, type, id, data, null);
    }

    public Event(Object source, int type, int id, Object data,
        Object request)
    {
        a = source;
        a_2 = type;
        b = id;
        b_2 = data;
        c = request;
    }
}
