package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device API, which no registry serves: the MIDlet only checks
 * that the class is there and asks for the backlight. Here there is no backlight to light.
 */
public class DeviceControl
{
    /**
     * Ignores both arguments; Nokia's method sets that light's level.
     */
    public static void setLights(int num, int level)
    {
    }
}
