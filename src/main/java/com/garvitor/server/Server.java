/*
 * Exposes one static SLF4J logger, looked up by the name sysLog, for any class to share.
 */
package com.garvitor.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server {
    /**
     * The system log.
     */
    public static final Logger sysLog = LoggerFactory.getLogger("sysLog");
}
