/*
 * A Logback time-based rolling policy whose clock runs behind the wall clock by a configured
 * "H:M:S" offset, so time-based rollover is judged against the shifted time. setOffset keeps the
 * raw text for toString and getOffset, and parses it into milliseconds for getCurrentTime.
 */
package com.garvitor.logging;

import ch.qos.logback.core.joran.spi.NoAutoStart;
import ch.qos.logback.core.rolling.DefaultTimeBasedFileNamingAndTriggeringPolicy;

@NoAutoStart
public class CustomTimeBasedFileNamingAndTriggeringPolicy<E> extends DefaultTimeBasedFileNamingAndTriggeringPolicy<E> {

    private long offset;

    private String offsetStr;

    public long getCurrentTime() {
        return System.currentTimeMillis() - offset;
    }

    @Override
    public String toString() {
        return "CustomTimeBasedFileNamingAndTriggeringPolicy{" +
                "offset=" + offsetStr + "(" + offset + ")" +
                '}';
    }

    public String getOffset() {
        return offsetStr;
    }

    public void setOffset(String offset) {
        this.offsetStr = offset;
        this.offset = getTime(offset);
    }

    /**
     * "01:30:05" gives 3,600,000 + 1,800,000 + 5,000 = 5,405,000 ms. Fewer than three
     * colon-separated parts or a non-numeric part throws. Hours above 596 exceed int range.
     */
    private int getTime(String line) {
        int secs = 0;
        int mins = 0;
        int hours = 0;
        String[] ss = line.split(":");
        secs = Integer.valueOf(ss[2]);
        mins = Integer.valueOf(ss[1]);
        hours = Integer.valueOf(ss[0]);
        return hours * 60 * 60 * 1000 + mins * 60 * 1000 + secs * 1000;
    }
}
