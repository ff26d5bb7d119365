/*
 * Checks the balance text the panel shows. It is built from the global currency map filled in
 * setUp and from the device-type keys each test adds. setUp saves the default locale and pins it
 * to US, and the @After method puts the saved one back so later tests see the machine's locale.
 */
package com.epson.open_platform_solution_for_papercut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A balance as the panel shows it, formatted with the server's global currency settings and the
 * device-type keys of the device config (ext-device.epson.*).
 */
public class DeviceCommon1Test {
    private Locale locale;
    private DeviceCommon1 common;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // Pinned so the expected strings, with their comma grouping and dot decimals, do not vary
        // with the machine running the tests.
        Locale.setDefault(Locale.US);
        common = new Device().deviceCommon1;
        // A fresh map for each test, so a setting that one test changes, such as the symbol
        // position, cannot reach the next one.
        common.allGlobalConfigPaperCut = new HashMap<String, Object>();
        common.allGlobalConfigPaperCut.put("currency-symbol", "$");
        common.allGlobalConfigPaperCut.put("currency-symbol-position-start", true);
        common.allGlobalConfigPaperCut.put("decimal-symbol", ".");
        common.allGlobalConfigPaperCut.put("balance-decimals", 2);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void aNegativeBalanceWithTheSymbolOnTheRightKeepsItsMinus() {
        common.deviceOtherConfigPaperCut.put("ext-device.epson.currency-symbol-side-enable", "Y");
        common.deviceOtherConfigPaperCut.put("ext-device.epson.currency-symbol-side", "RIGHT");
        // With the device-type side enabled and set to RIGHT, the symbol follows the number while
        // the minus stays in front: -1234.5 becomes "-1,234.50$".
        assertEquals("-1,234.50$", common.getFormattedBalance(-1234.5, true));

        // With the device keys disabled, the global position-start false must give the same text
        // as the device's RIGHT did.
        common.deviceOtherConfigPaperCut.put("ext-device.epson.currency-symbol-side-enable", "N");
        common.allGlobalConfigPaperCut.put("currency-symbol-position-start", false);
        assertEquals("-1,234.50$", common.getFormattedBalance(-1234.5, true));
    }

    @Test
    public void absentDeviceTypeKeysKeepTheirDefaults() {
        // No device keys at all: position-start true puts the symbol first, side-enable reads
        // false, left side reads true and copy rounding reads "OFF".
        assertEquals("$1,234.50", common.getFormattedBalance(1234.5, true));
        assertFalse(common.getCurrencySymbolSideEnable());
        assertTrue(common.getCurrencySymbolLeftSide());
        assertEquals("OFF", common.getConvertAreaToSizeForCopyRound());
    }
}
