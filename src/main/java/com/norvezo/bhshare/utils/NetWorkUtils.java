/*
 * Formats the hardware address of the wlan0 interface as colon-separated upper-case hex. It
 * returns a fixed placeholder address when the interface is absent, reports no address or the
 * lookup throws.
 */
package com.norvezo.bhshare.utils;

import java.net.NetworkInterface;
import java.net.SocketException;

public class NetWorkUtils {

    /**
     * MAC address of wlan0 as "AA:BB:CC:DD:EE:FF", or "02:00:00:00:00:00" when it cannot be read.
     */
    public static String getMacAddress() {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
            if (networkInterface != null) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        if (sb.length() > 0) {
                            sb.append(':');
                        }
                        // %02X keeps leading zeros, so 0x0A prints as 0A. The formatter treats a
                        // negative byte as unsigned, so 0xAB prints as AB, not as a longer value.
                        sb.append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }
}
