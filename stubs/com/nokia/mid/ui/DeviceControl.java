// Stand-in for the Nokia UI API, which no registry serves: the vibrator is a device, so the call
// is only counted.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int vibraCount;

    /**
     * Nothing vibrates; the arguments are ignored, unlike Nokia's DeviceControl.
     */
    public static void startVibra(int frequency, long duration) {
        vibraCount++;
    }
}
