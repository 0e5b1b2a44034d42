/*
 * Assembles one second of WIN-format samples, starting at m_timeNanos, from pieces of NP data,
 * keeping one ChannelBlock per channel id. addData places each piece at the right offsets and
 * returns true once the number of full channels reaches the expected count. write emits six GMT
 * date/time bytes, then each block in ascending channel order. Each block stores its first sample
 * in full and every later sample as a difference, packed at the smallest width that fits all
 * differences. The blocks also raise the packet-wide skew and gap flags.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.field.BandId;
import ca.syberia.packet.core.Packet;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Time;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WinPacket implements Packet
{
    private final long m_timeNanos;
    /**
     * Keys are Integer channel ids; values are ChannelBlock instances.
     */
    private final Map m_channelBlocks;
    /**
     * A block reports true only on the call that fills it, so each channel is counted at most
     * once.
     */
    private int m_channelsComplete;
    private final int m_channelsExpected;
    /**
     * Both flags are set by ChannelBlock.addData under the same condition: a piece whose start
     * time is not the time at which the previous data ended.
     */
    private boolean m_hasSkew = false;
    private boolean m_gapExists = false;
    private final boolean m_channelEndReached = false;

    public static final long WIN_PACKET_DURATION_NANOS = Time.secondsToNanos(1);


    //1 second of Nominal WIN Packet
    public WinPacket(long timeInNanos, int channelsExpected)
    {
        m_timeNanos = timeInNanos;
        m_channelBlocks = new HashMap();
        m_channelsExpected = channelsExpected;
    }

    public long getTimeNanos()
    {
        return m_timeNanos;
    }

    public long getTimeWholeSeconds()
    {
        return Time.nanosToSeconds(m_timeNanos);
    }

    public int getSeqNo()
    {
        return -1;
    }

    public ByteArray getByteArray()
    {
        return null;
    }

    public void write(DataOutput stream) throws IOException
    {
        // GMT is used so that the header does not depend on the local zone. Calendar months start
        // at zero, hence the +1, and the year is reduced to two digits.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(Time.nanosToMillis(m_timeNanos));

        stream.writeByte((calendar.get(Calendar.YEAR)%100));
        stream.writeByte(calendar.get(Calendar.MONTH)+1);
        stream.writeByte(calendar.get(Calendar.DATE));
        stream.writeByte(calendar.get(Calendar.HOUR_OF_DAY));
        stream.writeByte(calendar.get(Calendar.MINUTE));
        stream.writeByte(calendar.get(Calendar.SECOND));

        // The keys are sorted so that blocks are written in ascending channel id order, whatever
        // order they were added in.
        List keysList = new ArrayList(m_channelBlocks.keySet());
        Collections.sort(keysList);
        Iterator iterator = keysList.iterator();
        while(iterator.hasNext())
        {
            ChannelBlock block = (ChannelBlock) m_channelBlocks.get(iterator.next());
            block.write(stream);
        }
    }


    public BandId getBandId() throws NPException
    {
        return null;
    }

    public boolean hasTimeSkew()
    {
        return m_hasSkew;
    }

    public boolean addData(int channelId, int npSampleRateNanos, long npTimeNanos, int[] npData)
    {
        Integer channelObject = new Integer(channelId);
        ChannelBlock block = (ChannelBlock) m_channelBlocks.get(channelObject);
        if(block == null)
        {
            // The block's size is fixed by the rate of the first piece seen for this channel.
            block = new ChannelBlock(channelId, npSampleRateNanos, npTimeNanos);
            m_channelBlocks.put(channelObject, block);
        }

        int npOffset;
        // Converts the time difference into a sample count by multiplying by the rate in samples
        // per second. For example, if a piece at 100 samples/s starts 0.25 s before the packet,
        // 250,000,000 × 100 converted to seconds gives npOffset 25, so the first 25 samples are
        // skipped. If the piece starts later than the packet, the offset is applied on the WIN
        // side instead.
        long timeOffset = m_timeNanos - npTimeNanos;
        int winOffset;
        if(timeOffset < 0)
        {
            npOffset = 0;
            winOffset = (int) (-1L * Time.nanosToSeconds(timeOffset*npSampleRateNanos));
        }
        else
        {
            npOffset = (int) Time.nanosToSeconds(timeOffset*npSampleRateNanos);
            winOffset = 0;
        }

        // The completed count rises only when this call filled the block.
        if(block.addData(winOffset, npOffset, npData, npTimeNanos, npSampleRateNanos))
        {
            m_channelsComplete++;
            // Uses == so that true is returned once, on the call that completes the last expected
            // channel.
            if(m_channelsComplete == m_channelsExpected)
            {
                return true;
            }
        }
        return false;
    }

    public boolean gapExists()
    {
        return m_gapExists;
    }

    /**
     * A non-static inner class, so it reads the packet's m_timeNanos and sets the packet's skew
     * and gap flags directly.
     */
    class ChannelBlock
    {
        private final int m_channelId;
        /**
         * Width code from 0 to 4, chosen by createDifferences just before writing.
         */
        private int m_sampleSize;
        private final int m_sampleRate;
        private final int[] m_samples;
        private int[] m_differences;
        private int m_numSamples;
        /**
         * Marks which slots hold data, so overlapping pieces do not count a slot twice.
         */
        private final boolean[] m_filled;
        private long m_npEndTimeOfLastAddedDataNanos = 0;

        public ChannelBlock(int channelId, int sampleRate, long npTime)
        {
            m_channelId = channelId;
            m_sampleRate = sampleRate;
            m_samples = new int[sampleRate];
            m_filled = new boolean[sampleRate];
            // The first piece is expected to start at the packet's own start time; any other start
            // sets the skew and gap flags.
            m_npEndTimeOfLastAddedDataNanos = m_timeNanos;  // This field should be the first packet's start time
        }

        /** 
         * 	@return  Returns the channelEndReached.
         */
        public boolean isChannelEndReached()
        {
        	return false;
        }


        public void write(DataOutput stream) throws IOException
        {
            createDifferences();
            stream.writeShort(m_channelId);
            // Packs the width code into the top 4 bits and the sample count into the low 12 bits,
            // so the rate must stay below 4096.
            stream.writeShort((m_sampleSize << 12) | m_sampleRate);
            // The first sample is written as a full 32-bit value; differences start at index 1.
            stream.writeInt(m_samples[0]);

            switch(m_sampleSize)
            {
                // Two 4-bit differences go into each byte. At 100 samples/s there are 99
                // differences: the loop writes 49 pairs (i = 1, 3, …, 97), then i = 99 equals rate
                // − 1, so the last difference goes alone into the high nibble.
                case 0:
                    int i = 1;
                    for(; i<m_sampleRate-1; i+=2)
                    {
                        stream.writeByte((m_differences[i]<<4) | (m_differences[i+1]&0xf));
                    }
                    if(i==m_sampleRate-1)
                    {
                        stream.writeByte(m_differences[i]<<4);
                    }
                    break;
                case 1:
                    for(int i2=1; i2<m_sampleRate; i2++)
                    {
                        stream.writeByte(m_differences[i2]);
                    }
                    break;
                case 2:
                    for(int i3=1; i3<m_sampleRate; i3++)
                    {
                        stream.writeShort(m_differences[i3]);
                    }
                    break;
                // A 24-bit difference is written as bits 16–23 in one byte, followed by the low 16
                // bits.
                case 3:
                    for(int i4=1; i4<m_sampleRate; i4++)
                    {
                        stream.writeByte(m_differences[i4] >> 16);
                        stream.writeShort(m_differences[i4] & 0xffff);
                    }
                    break;
                case 4:
                    for(int i5=1; i5<m_sampleRate; i5++)
                    {
                        stream.writeInt(m_differences[i5]);
                    }
                    break;
            }
        }


        /**
         * Differences are taken between consecutive samples. The minimum and maximum both start at
         * 0, and the narrowest signed width holding both picks the code: 0 for −8..7, 1 for
         * −128..127, 2 for 16 bits, 3 for 24 bits, 4 otherwise. For example, differences 5, −3 and
         * 12 give max 12, and 12 & 0xfffffff8 = 8, so the value is too wide for code 0. Then 12 &
         * 0xffffff80 = 0 and −3 & 0xffffff80 = 0xffffff80, so the code is 1.
         */
        private void createDifferences()
        {
            m_differences = new int[m_sampleRate];
            int maximumDifference = 0;
            int minimumDifference = 0;
            int previousSample = m_samples[0];
            int currentSample;
            int difference;
            for(int i=1; i<m_sampleRate; i++)
            {
                currentSample = m_samples[i];
                difference = currentSample - previousSample;
                m_differences[i] = difference;
                previousSample = currentSample;
                if(difference > maximumDifference)
                {
                    maximumDifference = difference;
                }
                else if(difference < minimumDifference)
                {
                    minimumDifference = difference;
                }
            }

            if(((minimumDifference & 0xfffffff8) == 0xfffffff8 || (minimumDifference & 0xfffffff8) == 0) &&
                    ((maximumDifference & 0xfffffff8) == 0xfffffff8 || (maximumDifference & 0xfffffff8) == 0))
            {
                m_sampleSize = 0;
            }
            else if(((minimumDifference & 0xffffff80) == 0xffffff80 || (minimumDifference & 0xffffff80) == 0) &&
                    ((maximumDifference & 0xffffff80) == 0xffffff80 || (maximumDifference & 0xffffff80) == 0))
            {
                m_sampleSize = 1;
            }
            else if(((minimumDifference & 0xffff8000) == 0xffff8000 || (minimumDifference & 0xffff8000) == 0) &&
                    ((maximumDifference & 0xffff8000) == 0xffff8000 || (maximumDifference & 0xffff8000) == 0))
            {
                m_sampleSize = 2;
            }
            else if(((minimumDifference & 0xff800000) == 0xff800000 || (minimumDifference & 0xff800000) == 0) &&
                    ((maximumDifference & 0xff800000) == 0xff800000 || (maximumDifference & 0xff800000) == 0))
            {
                m_sampleSize = 3;
            }
            else
            {
                m_sampleSize = 4;
            }
        }

       
        /**
         * 
         * @param winOffset
         * @param npOffset
         * @param npData
         * @param npStartTimeNanos
         * @param npSampleRateNanos
         * @return true if channel is full
         */
        public boolean addData(int winOffset, int npOffset, int[] npData, long npStartTimeNanos, int npSampleRateNanos)
        {
            // Returning false for an already full block keeps the packet from counting the channel
            // again.
            if(m_numSamples == m_sampleRate)
            {
                // Our packet/channel is full
                return false;
            }

            // If there is a time skew between packets channels
            if(npStartTimeNanos != m_npEndTimeOfLastAddedDataNanos)
            {
                m_hasSkew = true;
            }

            // Copies no more than the room left after winOffset. For example, with rate 100,
            // winOffset 80 and 50 available samples, length is 20. If npOffset exceeds
            // npData.length, length is negative and System.arraycopy throws
            // IndexOutOfBoundsException.
            int length = npData.length - npOffset;
            if(length > (m_sampleRate - winOffset))
            {
                length = m_sampleRate - winOffset;
            }
            System.arraycopy(npData, npOffset, m_samples, winOffset, length);

            if( m_npEndTimeOfLastAddedDataNanos != npStartTimeNanos )
                m_gapExists = true;
           
            //In Nanos
            //add length nanos to the end time
            m_npEndTimeOfLastAddedDataNanos += (long)length * (long)1000000000 / (long)npSampleRateNanos;

            // Slots that were already filled are overwritten by the copy but not counted again.
            for(int i = winOffset; i < winOffset + length; i++)
            {
                if(!m_filled[i])
                {
                    m_filled[i] = true;
                    m_numSamples++;
                }
            }
            if(m_numSamples == m_sampleRate)
            {
                return true;
            }
            return false;
        }
    }
}
