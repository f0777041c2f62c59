/*
 * Static helpers for four jobs: random numbers in given ranges, MD5 hex strings, packing a dotted
 * four-part version into one int, and formatting times as "yyyy-MM-dd HH:mm:ss". The version
 * methods are inverses of each other, with one byte per part.
 */
package com.garvitor.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AppUtils {

    /**
     * Returns a value in [from, to], both ends included. Equal bounds return from unless both
     * are zero, which throws.
     */
    public static int randomInt(int from, int to) {
        if (from == to) {
            if (from != 0)
                return from;
            else
                throw new IllegalArgumentException("'from' and 'to' both is zero!");
        }
        if (from > to)
            throw new IllegalArgumentException("from > to");
        // The bound counts both ends, so from=3, to=5 gives nextInt(3), which is 0..2, plus 3,
        // which is 3..5. nextInt needs a positive bound, so a range wider than Integer.MAX_VALUE
        // overflows and throws.
        return from + (new Random()).nextInt(to - from +1);
    }

    public static int generateRandom(int n){ return Math.abs(new Random().nextInt(n));}
    /**
     * Truncation toward zero keeps a positive n in [0, n). For example, n=10 yields 0..9.
     */
    public static long generateRandomDouble(double n){ return (long) (Math.random()*n);}
    public static long generateRandomLong(long n){ return (long) (Math.random()*n);}


    public static String tryMd5(String str){
        // Null gives an empty string instead of a hash. Any exception from the conversion is
        // rethrown unchecked.
        if (str == null) return "";

        try {
            return MD5.convertToHex(str);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int versionFromString(String appVersion) {
        String[] vers = appVersion.split("\\.");
        int result = Integer.parseInt(vers[3]) & 0xFF;
        result |= (Integer.parseInt(vers[2]) & 0xFF) << 8;
        result |= (Integer.parseInt(vers[1]) & 0xFF) << 16;
        result |= (Integer.parseInt(vers[0]) & 0xFF) << 24;
        return result;
    }

    public static String versionToString(int appVersion) {
        String result = (appVersion & 0xFF) + "";
        // The unsigned shift keeps a top byte such as 200 printing as 200 rather than negative.
        result = ((appVersion >>> 8) & 0xFF) + "." + result;
        result = ((appVersion >>> 16) & 0xFF) + "." + result;
        result = ((appVersion >>> 24) & 0xFF) + "." + result;

        return result;
    }

    public static String formatDateInSeconds(int time) {
        // Seconds are widened to long before multiplying by 1000 so the int doesn't overflow. Zero
        // or a negative value gives "". Formatting uses the default time zone.
        return time > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((long)time * 1000)) : "";
    }

    public static String formatDate(Date date) {
        return date != null && date.getTime() > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) : "";
    }

    public static int currentTimeSeconds() {
        return (int)(System.currentTimeMillis() / 1000);
    }
}
