/* Stand-in for modbus4j's IpParameters: where a TCP or UDP master connects, and whether it frames its requests
   as RTU over TCP ("encapsulated"). */
package com.serotonin.modbus4j.ip;

public class IpParameters {
    private String host;
    private int port = 502;
    private boolean encapsulated;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isEncapsulated() {
        return encapsulated;
    }

    public void setEncapsulated(boolean encapsulated) {
        this.encapsulated = encapsulated;
    }
}
