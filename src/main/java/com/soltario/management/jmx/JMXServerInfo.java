package com.soltario.management.jmx;

/**
 * What JMXServerInfoCalculator tells of this server.
 */
public class JMXServerInfo {

    private final String serverName;

    public JMXServerInfo(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }
}
