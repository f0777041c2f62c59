/*
 * Global, static clock override for tests or simulation. After start, currentTimeMillis returns a
 * frozen virtual time that moves only through leap. After stop, it goes back to the system clock.
 * The stopTheTime flag is only stored and read here.
 */
package com.garvitor.gameapp.services;

public class TimeService {

    private static boolean enabled = false;

    private static long currentTimeMillis;

    private static boolean stopTheTime = false;

    public static void start(long currentTimeMillis) {
        TimeService.enabled = true;
        TimeService.currentTimeMillis = currentTimeMillis;
    }

    public static void stop() {
        TimeService.enabled = false;
    }

    /**
     * Shifts the virtual time even while the service is disabled, but a later start overwrites it.
     */
    public static void leap(long timeInMillis) {
        TimeService.currentTimeMillis += timeInMillis;
    }

    public static long currentTimeMillis() {
        return enabled ? currentTimeMillis : System.currentTimeMillis();
    }

    public static int currentTimeSeconds() {
        // Truncates toward zero, so 1999 ms gives 1 second.
        return (int) (currentTimeMillis() / 1000);
    }

    public static boolean isStopTheTime() {
        return stopTheTime;
    }

    public static void stopTheTimeOn() {
        TimeService.stopTheTime = true;
    }

    public static void stopTheTimeOff() {
        TimeService.stopTheTime = false;
    }
}
