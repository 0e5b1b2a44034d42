package ca.syberia.packet;

class PacketPrinter implements NmxPacketHandler
{
    /**
     * @general Write packets to stdout.
     */
    public void put(NmxPacket pkt) {
        // Shows toString() and the oldest sequence set by the sender.
        System.out.println("got "+pkt+" osn "+pkt.getOldestSequence());
    }
    
}
