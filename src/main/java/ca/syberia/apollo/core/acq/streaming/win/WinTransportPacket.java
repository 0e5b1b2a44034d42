package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.field.BandId;
import ca.syberia.packet.core.Packet;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps a WinPacket together with its sequence numbers for transport.
 * 
 */
public class WinTransportPacket implements Packet {

  private WinPacket m_winPacket;
  private int m_sequenceNumber;
  private int m_formerSequenceNumber; // the original sequence number (sent from source)
  
  /***
   * Construct a packet whose former sequence number equals its sequence number.
   * 
   * @param packet
   * @param sequenceNumber
   */
  public WinTransportPacket( WinPacket packet, int sequenceNumber) {
    // On a first transmission, both sequence bytes carry the same number.
    this( packet, sequenceNumber, sequenceNumber );
  }
  
  /***
   * Construct ReTransmission Packet 
   * 
   * @param packet
   * @param newSequenceNumber
   * @param formerSequenceNumber the original sequence number
   */
  public WinTransportPacket( WinPacket packet, int newSequenceNumber, int formerSequenceNumber) {
    m_winPacket = packet;
    
    m_sequenceNumber = newSequenceNumber;
    m_formerSequenceNumber = formerSequenceNumber;
  }
  
  public WinPacket getWinPacket() {
    return m_winPacket;
  }

  
  public BandId getBandId( ) throws NPException {
    return null;
  }
  
  public int getSeqNo() {
    return m_sequenceNumber;
  }

  public long getTime() {
    return m_winPacket.getTime();
  }

  /**
   * The two sequence bytes plus the WIN packet body.
   */
  public int getSize() {
    return 2 + m_winPacket.getSize();
  }

  public ByteArray getByteArray() {
    return null;
  }

  public void write(DataOutput stream) throws IOException {
    // writeByte keeps only the low 8 bits, so sequence numbers wrap modulo 256. For example, 300
    // is written as 44.
    stream.writeByte( m_sequenceNumber );
    stream.writeByte( m_formerSequenceNumber );
    
    // The two sequence bytes come first, followed by the WIN packet body.
    m_winPacket.write( stream );
  }
}
