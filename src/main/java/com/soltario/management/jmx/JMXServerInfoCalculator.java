package com.soltario.management.jmx;

import java.lang.management.ManagementFactory;

/**
 * Names this server by the host of its JVM, which stays the same across restarts on one machine.
 */
public class JMXServerInfoCalculator {

    public JMXServerInfo getJMXServerInfo() {
        // the runtime name is "pid@host"
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return new JMXServerInfo( name.substring( name.indexOf( '@' ) + 1 ) );
    }
}
