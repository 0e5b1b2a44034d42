package ca.syberia.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A MulticastSocket that automagically rejoins its multicast groups periodically.
 * PersistentMulticastSocket simply remembers the multicast groups that
 * have been joined, and rejoins all of them periodically (leave followed
 * by join).
 **/
public class PersistentMulticastSocket
    extends MulticastSocket
{

    private boolean multiHomed; // determines whether to iterate through all known interfaces;
                                // value determined by constructor arg

    private int rejoinInterval; // millisecs

    private long timeOfLastJoin; // msec time of last rejoin

    /**
     * Groups joined through joinGroup, kept in join order without duplicates; rejoinAll walks this
     * list.
     */
    private final LinkedList groups = new LinkedList();


    /**
     * create multicast socket with rejoin interval and multihomed flag.
     * The multicast groups are rejoined at the given interval.
     * The multihomed flag determines whether it attempts to join groups
     * to all known network interfaces.
     **/
    public PersistentMulticastSocket(int port, int rejoinMillis, boolean multi)
        throws IOException
    {
        super(port);
        multiHomed = false;
        setRejoinInterval(rejoinMillis);
        setMultiHomed(multi);
        // The first rejoin is due one interval after construction, not one interval after the
        // first join.
        timeOfLastJoin = System.currentTimeMillis();
    }

    /**
     * create a multicast socket that is not multihomed, and does not rejoin.
     * If the multihomed flag is required, use one of the other constructors.
     **/
    public PersistentMulticastSocket(int port)
        throws IOException
    {
        this(port,0,false);
    }

    /**
     * create a multicast socket with the given rejoin interval.
     **/
    public PersistentMulticastSocket(int port, int rejoinMillis)
        throws IOException
    {
        this(port,rejoinMillis,false);
    }


    private SocketAddress getSocketAddress(InetAddress addr) {
        return new InetSocketAddress(addr,getLocalPort());
    }


    /**
     * Interfaces with no addresses are skipped.
     */
    private boolean isValid(NetworkInterface netif) {
        return netif.getInetAddresses().hasMoreElements();
    }


    /**
     * Joins on every interface that has an address. Failures on single interfaces are ignored, so
     * the call succeeds even if no interface joined; only a non-multicast address throws.
     */
    private void joinGroupMH(InetAddress addr) throws IOException {

        if (!addr.isMulticastAddress()) {
            throw new SocketException("Not a multicast address");
        }
        SocketAddress sockaddr = getSocketAddress(addr);

        Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
        while (netInterfaces.hasMoreElements()) {
            NetworkInterface netif = (NetworkInterface) netInterfaces.nextElement();
            if (isValid(netif)) {
                try {
                    joinGroup(sockaddr,netif);
                } catch (Exception any) { }
            }
        }
    }

    /**
     * Mirrors joinGroupMH: failures on single interfaces are ignored, and only a non-multicast
     * address throws.
     */
    private void leaveGroupMH(InetAddress addr) throws IOException {

        if (!addr.isMulticastAddress()) {
            throw new SocketException("Not a multicast address");
        }
        SocketAddress sockaddr = getSocketAddress(addr);

        Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
        while (netInterfaces.hasMoreElements()) {
            NetworkInterface netif = (NetworkInterface) netInterfaces.nextElement();
            if (isValid(netif)) {
                try {
                    leaveGroup(sockaddr,netif);
                } catch (Exception any) { }
            }
        }
    }




    private void leaveGroupEx(InetAddress addr) throws IOException {
        if (multiHomed) {
            leaveGroupMH(addr);
        } else {
            super.leaveGroup(addr);
        }
    }



    private void joinGroupEx(InetAddress addr) throws IOException {
        if (multiHomed) {
            joinGroupMH(addr);
        } else {
            super.joinGroup(addr);
        }
    }



    /**
     * join a multicast group.
     * This version remembers the group so that it can be rejoined later.
     **/
    public void joinGroup(InetAddress addr) throws IOException {
        // Joins before recording, so a group whose join throws is never remembered or rejoined.
        joinGroupEx(addr);
        // insert in the group list
        if (!groups.contains(addr)) groups.add(addr);
    }


    /**
     * leave a multicast group.
     * This version removes the group so that it is NOT rejoined later.
     **/
    public void leaveGroup(InetAddress addr) throws IOException {
        // Removed from the list first, so even if the leave throws, the group is not rejoined
        // later.
        groups.remove(addr);
        leaveGroupEx(addr);
    }



    protected void rejoinAll() {
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
            InetAddress addr = (InetAddress) iter.next();
            // Each failure is swallowed, so one bad group neither stops the rest nor escapes from
            // receive.
            try { leaveGroupEx(addr); } catch (Exception any) { }
            try { joinGroupEx(addr); } catch (Exception any) { }
        }
    }


    /**
     * set the minimum rejoin interval in milliseconds.
     * If zero is specified, the rejoin function is disabled.
     * Otherwise the time between rejoins must exceed this, but there
     * are no guarantees on the exact interval.
     **/
    public void setRejoinInterval(int millis) {
        rejoinInterval = millis;
    }


    /**
     * set the multihomed flag.
     * If the multicast host is multihomed, this should be set true.
     * If the flag is true, joins and leaves attempt to join multicast groups
     * for each known network interface.
     * This flag does not trigger an immediate leave or join, nor does it
     * remember (persist) the done join or leave.
     **/
    public void setMultiHomed(boolean multi) {
        // Changing the flag after a join makes later leaves and rejoins use the other path for
        // groups already joined.
        multiHomed = multi;
    }


    /**
     * receive a packet, rejoining all groups first if due.
     * Before receiving a packet, if the rejoin interval has elapsed
     * then all groups are first rejoined (leave followed by join).
     **/
    public void receive(DatagramPacket dp)
        throws IOException
    {
        // Rejoins happen only inside receive; if receive is never called, no rejoin occurs.
        if (rejoinInterval > 0) {
            long now = System.currentTimeMillis();
            // The mask keeps the cast result in 0..2^31-1, so it never goes negative. Elapsed
            // times past about 24.8 days wrap around, and a clock that steps backwards gives an
            // arbitrary non-negative value.
            int millisSinceJoin = (int) ((now - timeOfLastJoin) & 0x7fffffff);
            if (millisSinceJoin > rejoinInterval) {
                rejoinAll();
                // timeOfLastJoin moves forward even if some of the joins failed.
                timeOfLastJoin = now;
            }
        }
        super.receive(dp);
    }


}
