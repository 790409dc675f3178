/*
 * Unit checks of two static curves in SpeedTestService. dialPosition puts 64 at 1/8 and 2048 at
 * 6/8, so each doubling is one eighth, with 96 halfway between marks. It clamps at 1. beatenShare
 * gives 50 at 512 and caps at 99.
 */
package com.alnovia.netadmin.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpeedTestServiceTest {

    @Test
    public void dialMarksAreEvenlySpacedAndLinearBetween() {
        assertEquals(0f, SpeedTestService.dialPosition(0f), 1e-6);
        assertEquals(1f / 8, SpeedTestService.dialPosition(64f), 1e-6);
        assertEquals(1.5f / 8, SpeedTestService.dialPosition(96f), 1e-6);
        assertEquals(6f / 8, SpeedTestService.dialPosition(2048f), 1e-6);
        assertEquals(1f, SpeedTestService.dialPosition(50000f), 1e-6);
    }

    @Test
    public void shareBeatenIsHalfAt512KBAndAtMost99() {
        assertEquals(50f, SpeedTestService.beatenShare(512f), 1e-4);
        assertEquals(99f, SpeedTestService.beatenShare(1e9f), 1e-4);
    }
}
