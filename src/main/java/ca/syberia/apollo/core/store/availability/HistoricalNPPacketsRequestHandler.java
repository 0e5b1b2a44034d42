/*
 * Holds the per-request state for a historical packet request and writes the packets handed to it
 * into the response. The servlet sets the start and end time strings before each channel and reads
 * them back while checking and converting times. processPacket is the callback that sends one
 * packet, records it as sent, and turns any failure into a 410 error instead of throwing.
 * parseChannel turns one semicolon-separated channel entry into a
 * ReceivedChannelForHistoricalPackets.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.packet.np.core.NPPacket;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class HistoricalNPPacketsRequestHandler extends RequestHandler implements PacketProcesser
{

	private String m_startTime = "";
	private String m_endTime = "";

	protected String getEndTime ()
	{
		return m_endTime;
	}

	protected void setEndTime (String time)
	{
		m_endTime = time;
	}

	protected String getStartTime ()
	{
		return m_startTime;
	}

	protected void setStartTime (String time)
	{
		m_startTime = time;
	}

	// writes a packet into the response
	public void processPacket (NPPacket packet)
	{
		// No Exception leaves this method: each is caught and answered with a 410 error on the
		// response, so the code that feeds packets in sees a normal return.
		try {
			sendPacketAndUpdateCounters (packet);
		} catch (NumberFormatException e) {
			ErrorResponse.sendErrorMessage (getResponse (), 410, "NumberFormatException when processing packets!");
		} catch (ParseException e) {
			ErrorResponse.sendErrorMessage (getResponse (), 410, "ParseException when processing packets!");
		} catch (IOException e) {
			ErrorResponse.sendErrorMessage (getResponse (), 410, "IOException when processing packets!");
		} catch (Exception e) {
			ErrorResponse.sendErrorMessage (getResponse (), 410, "NumberFormatException when processing packets!");
		}
	}

	private void sendPacketAndUpdateCounters (NPPacket packetClone) throws IOException,  Exception
	{
		// The packet is recorded only after sendPacket returns without throwing, so a failed write
		// is not counted as sent.
		sendPacket (packetClone);
		setSentPacketAndPacketNumber (packetClone);
	}

	// one channel in the list is like: STN.CMP; 0; 1000; 2004-3-3; next-day
	protected ReceivedChannel parseChannel (String receivedChannel) throws Exception
	{
		// Fields are read in the fixed order channel, start sequence number, end sequence number,
		// start time, end time; any field that is not found stays null.
		String actualChannel = null;
		String startTime = null;
		String endTime = null;
		String startSeqNum = null;
		String endSeqNum = null;
		StringTokenizer tokenizer = null;
		boolean isStartTime = false;
		boolean isEndTime = false;
		boolean isStartSeqNum = false;
		boolean isEndSeqNum = false;
		ArrayList nextTokens = new ArrayList ();


		// The true flag returns each semicolon as a token of its own, so nextHasToBeSemicolon can
		// check the separator after every value but the last.
		tokenizer = new StringTokenizer (
			receivedChannel, ";", true);

		if (isNextAValue (tokenizer, nextTokens)) {
			// actual channel is always one that is not empty
			actualChannel = (String) nextTokens.get (0);
			nextHasToBeSemicolon (tokenizer);
		} else {
			// A missing channel is the only case here that fails the whole parse, reported at
			// offset 0.
			throw new ParseException ("channel", 0);
		}

		isStartSeqNum = isNextAValue (tokenizer, nextTokens);
		if (isStartSeqNum) {
			startSeqNum = (String) nextTokens.get (0);
			nextHasToBeSemicolon (tokenizer);
		}

		isEndSeqNum = isNextAValue (tokenizer, nextTokens);
		if (isEndSeqNum) {
			endSeqNum = (String) nextTokens.get (0);
			nextHasToBeSemicolon (tokenizer);
		}

		isStartTime = isNextAValue (tokenizer, nextTokens);
		if (isStartTime) {
			startTime = (String) nextTokens.get (0);
			nextHasToBeSemicolon (tokenizer);
		}

		isEndTime = isNextAValue (tokenizer, nextTokens);
		if (isEndTime) {
			endTime = (String) nextTokens.get (0);
		}

		return new ReceivedChannelForHistoricalPackets (actualChannel, startSeqNum, endSeqNum, startTime, endTime);
	}
}
