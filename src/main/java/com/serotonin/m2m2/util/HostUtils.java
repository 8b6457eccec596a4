/*
 * Lists the IPv4 addresses of this machine's network interfaces, each paired with the name of the
 * interface that carries it. Interfaces that are down are skipped, and loopback ones are skipped
 * too unless the caller asks for them; IPv6 addresses are always left out.
 */
package com.serotonin.m2m2.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The machine's network interfaces.
 */
public class HostUtils {
    public static class NICInfo {
        private final String interfaceName;
        private final InetAddress inetAddress;

        public NICInfo(String interfaceName, InetAddress inetAddress) {
            this.interfaceName = interfaceName;
            this.inetAddress = inetAddress;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public InetAddress getInetAddress() {
            return inetAddress;
        }
    }

    /**
     * @return the IPv4 addresses of the interfaces that are up, with the loopback ones only when asked for
     */
    public static List<NICInfo> getLocalInet4Addresses(boolean includeLoopback) throws SocketException {
        List<NICInfo> result = new ArrayList<>();
        // An interface with several IPv4 addresses yields one NICInfo per address, all with the
        // same interface name; a SocketException from any interface query ends the whole call.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || (nic.isLoopback() && !includeLoopback))
                continue;
            for (InetAddress addr : Collections.list(nic.getInetAddresses())) {
                if (addr instanceof Inet4Address)
                    result.add(new NICInfo(nic.getName(), addr));
            }
        }
        return result;
    }
}
