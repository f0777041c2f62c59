/*
 * Covers small static and stateful helpers: TimeService's fixed and leaped clock, and
 * OnlineService's counter and discard flag. It also checks AppUtils' random range, MD5, version
 * and date formatting, and how SimpleResultEnum maps booleans and status codes.
 */
package com.garvitor.gameapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garvitor.common.utils.AppUtils;
import com.garvitor.gameapp.common.SimpleResultEnum;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The clock, the online counter, AppUtils and SimpleResultEnum.
 */
public class SmallServicesTest {

    @Test
    public void timeServiceStartsLeapsAndStops() {
        // start fixes the clock at a given millisecond value; 1_500_999 ms gives 1500 s, so
        // seconds are truncated, not rounded.
        TimeService.start(1_500_999L);
        assertEquals(1_500_999L, TimeService.currentTimeMillis());
        assertEquals(1500, TimeService.currentTimeSeconds());
        // leap moves the fixed clock forward: 1_500_999 + 2_000 = 1_502_999.
        TimeService.leap(2_000L);
        assertEquals(1_502_999L, TimeService.currentTimeMillis());
        // TimeService is static, so stop matters for every later caller. After it the clock
        // follows system time again, checked here to within one second.
        TimeService.stop();
        assertTrue(Math.abs(TimeService.currentTimeMillis() - System.currentTimeMillis()) < 1000);
    }

    @Test
    public void onlineServiceCounts() {
        OnlineService online = new OnlineService();
        online.increment();
        online.increment();
        online.decrement();
        assertEquals(1, online.get());
        // The discard flag starts false on a new counter and only changes through setDiscard.
        assertFalse(online.isDiscard());
        online.setDiscard(true);
        assertTrue(online.isDiscard());
    }

    @Test
    public void randomIntStaysWithinBothEnds() {
        Set<Integer> seen = new HashSet<>();
        // 1000 draws make it practically certain that each of 3, 4 and 5 appears, which shows that
        // both ends are inclusive.
        for (int i = 0; i < 1000; i++) {
            int value = AppUtils.randomInt(3, 5);
            assertTrue(value >= 3 && value <= 5);
            seen.add(value);
        }
        assertEquals(Set.of(3, 4, 5), seen);
        // A one-value range returns that value, for negative and positive bounds alike.
        assertEquals(-2, AppUtils.randomInt(-2, -2));
        assertEquals(7, AppUtils.randomInt(7, 7));
        // (0, 0) is rejected although (7, 7) and (-2, -2) are accepted; a reversed range such as
        // (5, 3) is rejected as well.
        assertThrows(IllegalArgumentException.class, () -> AppUtils.randomInt(0, 0));
        assertThrows(IllegalArgumentException.class, () -> AppUtils.randomInt(5, 3));
    }

    @Test
    public void appUtilsFormats() {
        // tryMd5 gives 32 lowercase hex digits, and an empty string for null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtils.tryMd5("abc"));
        assertEquals("", AppUtils.tryMd5(null));
        // Versions round trip through versionFromString, including parts of 128 and above such as
        // 200 and 255.
        assertEquals("1.2.3.4", AppUtils.versionToString(AppUtils.versionFromString("1.2.3.4")));
        assertEquals("200.128.3.255", AppUtils.versionToString(AppUtils.versionFromString("200.128.3.255")));
        // formatDateInSeconds takes seconds and formats them in the default time zone. The
        // expected text is therefore built the same way rather than written out, and zero gives an
        // empty string.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1_700_000_000_000L)),
                AppUtils.formatDateInSeconds(1_700_000_000));
        assertEquals("", AppUtils.formatDateInSeconds(0));
    }

    @Test
    public void simpleResultEnum() {
        assertEquals(SimpleResultEnum.SUCCESS, SimpleResultEnum.valueOf(true));
        assertEquals(SimpleResultEnum.ERROR, SimpleResultEnum.valueOf(false));
        // Status 0 maps to SUCCESS and 1 to ERROR; toString shows the name with the status in
        // parentheses.
        assertEquals(SimpleResultEnum.SUCCESS, SimpleResultEnum.valueOf(0));
        assertEquals(SimpleResultEnum.ERROR, SimpleResultEnum.valueOf(1));
        assertEquals(1, SimpleResultEnum.ERROR.getStatus());
        assertEquals("ERROR(1)", SimpleResultEnum.ERROR.toString());
    }
}
