/*
 * Checks the device-type lookup by panel width, height and model name. The singleton reads
 * model.json once before any test, and each call then returns a type whose number and folder are
 * compared.
 */
package com.epson.open_platform_solution_for_papercut;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device type comes from the shipped model.json, read as main() reads it.
 */
public class DeviceTypeManagerTest {
    @BeforeClass
    public static void readModelJson() {
        DeviceTypeManager.getInstance().setUp();
    }

    @Test
    public void picksTheTypeByPanelSizeAndModelAndFallsBackToTheLastEntry() {
        DeviceTypeManager manager = DeviceTypeManager.getInstance();
        // An 800x480 panel with model "X1A" gives type 1.
        assertEquals(Integer.valueOf(1), manager.getDeviceTypeByPanelSizeAndDeviceName(800, 480, "X1A").getDeviceTypeNo());
        // A 1024x600 panel with an unlisted model name still resolves, to type 100, which uses the
        // "/type0/" resource folder.
        DeviceTypeInterface type100 = manager.getDeviceTypeByPanelSizeAndDeviceName(1024, 600, "ZZZ");
        assertEquals(Integer.valueOf(100), type100.getDeviceTypeNo());
        assertEquals("/type0/", type100.getDevicePreFixFolder());
        // A panel size no entry matches, and even an all-zero size with an empty name, gives type
        // 0.
        assertEquals(Integer.valueOf(0), manager.getDeviceTypeByPanelSizeAndDeviceName(640, 200, "X1A").getDeviceTypeNo());
        assertEquals(Integer.valueOf(0), manager.getDeviceTypeByPanelSizeAndDeviceName(0, 0, "").getDeviceTypeNo());
    }
}
