/*
 * Carries two int timer settings, sleep and power-off; both read 0 until set, and nothing here
 * limits their range.
 */
package com.epson.open_platform_solution_for_papercut.hello.data;

public class PowerSavingData {

    private int SleepTimer;

    private int PowerOffTimer;

    public int getSleepTimer() {
        return SleepTimer;
    }

    public void setSleepTimer(int sleepTimer) {
        SleepTimer = sleepTimer;
    }

    public int getPowerOffTimer() {
        return PowerOffTimer;
    }

    public void setPowerOffTimer(int powerOffTimer) {
        PowerOffTimer = powerOffTimer;
    }
}
