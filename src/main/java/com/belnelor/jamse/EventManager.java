/*
 * Runs one dispatcher thread that takes posted events oldest first and offers each to the
 * listeners in the order they were added. A listener that doesn't handle an event calls passOn,
 * which advances the event's listenerIndex and calls the next listener on the same thread. An
 * event's whole chain therefore finishes before the next event is taken, and a RuntimeException
 * only ends that event's chain.
 */
package com.belnelor.jamse;

import java.util.Vector;

import unnamed.EventListener;

/**
 * Queues events and hands each one, on its own thread, to the first listener. A listener passes
 * an event on with passOn(Event); after the last listener it is dropped.
 */
public class EventManager implements Runnable
{
    private Vector listeners = new Vector(3);
    private Vector queue = new Vector(8);

    public EventManager(JBMidlet midlet)
    {
        // The thread starts at once and blocks in run until the first post.
        Thread t = new Thread(this, "Events");
        t.start();
    }

    public EventManager addListener(EventListener listener)
    {
        listeners.addElement(listener);
        return this;
    }

    public void post(Event e)
    {
        synchronized (queue) {
            queue.addElement(e);
            // Wakes the dispatcher if it is waiting on an empty queue.
            queue.notify();
        }
    }

    public void passOn(Event e)
    {
        if (++e.listenerIndex < listeners.size()) {
            ((EventListener)listeners.elementAt(e.listenerIndex)).receiveEvent(this, e);
        }
    }

    public void clear()
    {
        synchronized (queue) {
            queue.removeAllElements();
        }
    }

    public boolean isEmpty()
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
            e.listenerIndex = 0;
            try {
                ((EventListener)listeners.elementAt(0)).receiveEvent(this, e);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }
}
