package com.albevex.sdk.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SdkUtilsFormatTest {

    @Test
    public void formatDoubleRoundsHalfUpAtSixteenDigits() {
        // 2^-17 = 0.00000762939453125 exactly: its 17th fraction digit is a 5.
        assertEquals("0.0000076293945313", SdkUtils.formatDouble(Math.pow(2, -17)));
    }
}
