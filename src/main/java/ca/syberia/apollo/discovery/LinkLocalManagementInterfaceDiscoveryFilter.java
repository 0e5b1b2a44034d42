/*
 * Discovery filter that drops messages whose reported IP address matches a narrow link-local
 * pattern.
 */
package ca.syberia.apollo.discovery;

import ca.syberia.apollo.discovery.message.DiscoveryMessage;

public class LinkLocalManagementInterfaceDiscoveryFilter implements DiscoveryFilter
{

    private static final byte FIRST_OCTET = (byte) 169;

    private static final byte SECOND_OCTET = (byte) 254;

    public boolean shouldProcess(DiscoveryPacket packet, DiscoveryMessage message)
    {
        byte[] ipAddress = message.getIpAddress();
        return !isLinkLocalManagementAddress(ipAddress);
    }

    private boolean isLinkLocalManagementAddress(byte[] ipAddress)
    {
        return ipAddress[0] == FIRST_OCTET && ipAddress[1] == SECOND_OCTET && ipAddress[2] == ipAddress[3]
                && (ipAddress[2] & 0xff) < 0x10;
    }

}
