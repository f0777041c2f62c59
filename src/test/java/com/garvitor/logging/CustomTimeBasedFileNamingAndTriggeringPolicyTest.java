package com.garvitor.logging;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CustomTimeBasedFileNamingAndTriggeringPolicyTest {

    @Test
    public void activePeriodIsTheClockShiftedBackByTheOffset() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        String xml = "<configuration><appender name='FILE' class='ch.qos.logback.core.rolling.RollingFileAppender'>"
                + "<file>" + dir + "/payment.log</file>"
                + "<rollingPolicy class='ch.qos.logback.core.rolling.TimeBasedRollingPolicy'>"
                + "<fileNamePattern>" + dir + "/payment.%d{yyyy-MM-dd_HH}.log</fileNamePattern>"
                + "<timeBasedFileNamingAndTriggeringPolicy class='com.garvitor.logging.CustomTimeBasedFileNamingAndTriggeringPolicy'>"
                + "<offset>05:30:00</offset></timeBasedFileNamingAndTriggeringPolicy></rollingPolicy>"
                + "<encoder><pattern>%msg%n</pattern></encoder></appender>"
                + "<logger name='PAYMENT' additivity='false'><appender-ref ref='FILE'/></logger></configuration>";
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd_HH");
        String before = hour.format(new Date(System.currentTimeMillis() - 19_800_000L));
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        String after = hour.format(new Date(System.currentTimeMillis() - 19_800_000L));

        RollingFileAppender<?> appender = (RollingFileAppender<?>) context.getLogger("PAYMENT").getAppender("FILE");
        String active = ((TimeBasedRollingPolicy<?>) appender.getRollingPolicy())
                .getTimeBasedFileNamingAndTriggeringPolicy().getCurrentPeriodsFileNameWithoutCompressionSuffix();
        assertTrue(active, List.of(dir + "/payment." + before + ".log", dir + "/payment." + after + ".log").contains(active));
        context.getLogger("PAYMENT").info("paid");
        assertTrue(new File(dir, "payment.log").length() > 0);
        context.stop();
    }

    @Test
    public void malformedOffsetThrows() {
        CustomTimeBasedFileNamingAndTriggeringPolicy<Object> policy = new CustomTimeBasedFileNamingAndTriggeringPolicy<>();
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> policy.setOffset("01:30"));
        assertThrows(NumberFormatException.class, () -> policy.setOffset("01:xx:00"));
    }
}
