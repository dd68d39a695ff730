package com.belnelor.jamse;

import java.util.Vector;

import unnamed.a;

/**
 * Queues events and hands each one, on its own thread, to the first listener. A listener passes
 * an event on with b(Event); after the last listener it is dropped.
 */
public class EventManager implements Runnable
{
    private Vector listeners = new Vector(3);
    private Vector queue = new Vector(8);

    public EventManager(JBMidlet midlet)
    {
        Thread t = new Thread(this, "Events");
        t.start();
    }

    public EventManager a(a listener)
    {
        listeners.addElement(listener);
        return this;
    }

    public void a(Event e)
    {
        synchronized (queue) {
            queue.addElement(e);
            queue.notify();
        }
    }

    public void b(Event e)
    {
        if (++e.d < listeners.size()) {
            ((a)listeners.elementAt(e.d)).receiveEvent(this, e);
        }
    }

    public void a()
    {
        synchronized (queue) {
            queue.removeAllElements();
        }
    }

    public boolean a_2()
    {
        return queue.isEmpty();
    }

    public void run()
    {
        while (true) {
            Event e;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {}
                }
                e = (Event)queue.elementAt(0);
                queue.removeElementAt(0);
            }
            e.d = 0;
            try {
                ((a)listeners.elementAt(0)).receiveEvent(this, e);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }
}
