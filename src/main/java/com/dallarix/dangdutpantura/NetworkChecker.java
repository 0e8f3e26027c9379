package com.dallarix.dangdutpantura;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker
{
    /** True when a network interface of the system is up and has an address. */
    static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Loopback is not excluded; any interface that is up with an address counts.
                if (networkInterface.isUp() && networkInterface.getInetAddresses().hasMoreElements())
                    return true;
            }
        }
        catch (SocketException e)
        {
            // no interfaces to list
        }
        // Also the result when listing the interfaces throws.
        return false;
    }
}
