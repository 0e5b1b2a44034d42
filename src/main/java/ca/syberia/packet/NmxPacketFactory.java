package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;

/**
 * Manage assignment of generic functionality for building NmxPacket classes.
 * Extend NmxPacketBuilder methods to create instances of new NmxPacket class types.
 * 
 * In an application, call the setBuilder() methods to override defaults.
 */
public class NmxPacketFactory {

    /**
     * Packet type (character) of DataPacket.
     */
    static final int DATA_PACKET = 1;
    
    /**
     * Packet type of SohPacket.
     */
    static final int SOH_PACKET = 2;
    
    /**
     * Packet type (character) of inbound TimeSyncPacket.
     */
    static final int TIME_PACKET = 4;

    /**
     * Packet type (character) of inbound LogPacket.
     */
    static final int LOG_PACKET = 5;

    /**
     * Packet type (character) of Serial data.
     */
    static final int SERIAL_PACKET = 6;

    /**
     * Packet type (character) of filler packet.
     */
    static final int FILLER_PACKET = 9;

    /// internal storage for functors to build different class NmxPackets ///
    
    // list of builders
    private static NmxPacketBuilder[] builders;
    /**
     * Stays null until initialize() runs; getBuilder() returns it for any type outside the table.
     */
    private static NmxPacketBuilder defaultBuilder;
    
    // Fills every slot with the default builder, then installs the standard builders; called lazily
    // from getBuilder() or setBuilder(), whichever runs first.
    private static void initialize() {
        // Types 0 to 31 index the table directly, and every slot starts as the default builder.
        int numBuilders= 32;
        defaultBuilder= new NmxPacketBuilder();
        builders= new NmxPacketBuilder [numBuilders];
        for (int ix=0; ix<numBuilders; ix++) {
            builders[ix]= defaultBuilder;
        }
        setStandardBuilders();
    }
    
    /**
     * Get the NmxPacketBuilder to use for the specified packet type.
     * 
     * @param packetType The packetType of the packet being built(such as DATA_PACKET or SOH_PACKET).
     */
    public static NmxPacketBuilder getBuilder(int packetType) {
        // The first lookup allocates the table and installs the standard builders.
        if (builders==null) initialize();
        // A negative or out-of-range type gets the default builder, never an exception.
        if (packetType>=0 && packetType<builders.length) return builders[packetType];
        else return defaultBuilder;
    }
    
    /**
     * Set the NmxPacketBuilder to use for the specified packet type.
     * 
     * @param packetType
     * @param builder
     */
    public static void setBuilder(int packetType, NmxPacketBuilder builder) {
        if (builders==null) initialize();
        // An out-of-range type or a null builder is ignored without notice, and the existing entry
        // stays.
        if (packetType>=0 && packetType<builders.length && builder!=null) {
            builders[packetType]= builder;
        }
    }
    
    /**
     * Set the default NmxPacketBuilders for the default type packets.
     */
    private static void setStandardBuilders() {
        // Called from initialize() once every slot holds the default builder.
        setBuilder(DATA_PACKET, new DataPacketBuilder());
        setBuilder(SOH_PACKET, new SohPacketBuilder());
        setBuilder(SERIAL_PACKET, new SerialPacketBuilder());
        setBuilder(LOG_PACKET, new LogPacketBuilder());
        setBuilder(TIME_PACKET, new TimePacketBuilder());
        setBuilder(FILLER_PACKET, new FillerPacketBuilder());
    }
    
    /**
     * Build a new NmxPacket.
     * 
     * @param buffer The bytes of the packet.
     */
    public static NmxPacket makePacket(byte[] buffer, int offset, int length) throws InvalidInputException {
        int type= -1;
        try {
            // The type is read from the packet bytes at offset; the builder for that type decides
            // the NmxPacket subclass.
            type= NmxPacket.readTypeFrom(buffer, offset);
            return getBuilder(type).createPacket(buffer, offset, length);
        } catch (Exception ex) {
            // Any failure, from reading the type or from the builder, becomes an
            // InvalidInputException naming the type; the original exception is not attached.
            throw new InvalidInputException("Error in NmxPacketFactory:"+ type);
        }
    }
    
    /**
     * This form reads the type through getNmxpType() over the whole buffer; oldest is passed to
     * the packet as the sequence number of the oldest available packet before it.
     */
    public static NmxPacket makePacket(byte[] buffer, int oldest) throws InvalidInputException {
        int type= -1;
        try {
            type= NmxPacket.getNmxpType(buffer);
            return getBuilder(type).createPacket(buffer, oldest);
        } catch (Exception ex) {
            throw new InvalidInputException("Error in NmxPacketFactory:"+ type);
        }
    }
    
    /**
     * Treats the whole buffer as one packet, with an oldest sequence of 0.
     */
    public static NmxPacket makePacket(byte[] buffer) throws InvalidInputException {
        return makePacket(buffer, 0);
    }
    

    /**
     * Each standard builder overrides both createPacket forms, so both makePacket overloads yield
     * the same subclass for a type.
     */
    private static class DataPacketBuilder extends NmxPacketBuilder {
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int, int)
         */
        public NmxPacket createPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
            return new DataPacket(buffer, offset, length);
        }
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int)
         */
        public NmxPacket createPacket(byte[] buffer, int oldest) throws InvalidInputException {
            return new DataPacket(buffer, oldest);
        }
    }
    
    private static class SohPacketBuilder extends NmxPacketBuilder {
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int, int)
         */
        public NmxPacket createPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
            return new SohPacket(buffer, offset, length);
        }
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int)
         */
        public NmxPacket createPacket(byte[] buffer, int oldest) throws InvalidInputException {
            return new SohPacket(buffer, oldest);
        }
    }
    private static class SerialPacketBuilder extends NmxPacketBuilder {
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int, int)
         */
        public NmxPacket createPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
            return new SerialPacket(buffer, offset, length);
        }
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int)
         */
        public NmxPacket createPacket(byte[] buffer, int oldest) throws InvalidInputException {
            return new SerialPacket(buffer, oldest);
        }
    }
    private static class TimePacketBuilder extends NmxPacketBuilder {
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int, int)
         */
        public NmxPacket createPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
            return new TimeSyncPacket(buffer, offset, length);
        }
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int)
         */
        public NmxPacket createPacket(byte[] buffer, int oldest) throws InvalidInputException {
            return new TimeSyncPacket(buffer, oldest);
        }
    }
    private static class LogPacketBuilder extends NmxPacketBuilder {
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int, int)
         */
        public NmxPacket createPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
            return new LogPacket(buffer, offset, length);
        }
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int)
         */
        public NmxPacket createPacket(byte[] buffer, int oldest) throws InvalidInputException {
            return new LogPacket(buffer, oldest);
        }
        
    }
    
    private static class FillerPacketBuilder extends NmxPacketBuilder {
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int, int)
         */
        public NmxPacket createPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
            return new FillerPacket(buffer, offset, length);
        }
        /* (non-Javadoc)
         * @see ca.syberia.packet.NmxPacketBuilder#createPacket(byte[], int)
         */
        public NmxPacket createPacket(byte[] buffer, int oldest) throws InvalidInputException {
            return new FillerPacket(buffer, oldest);
        }
    }
}
