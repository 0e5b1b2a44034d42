/*
 * Converts between discovery RDF triples and network instruments. getObject is the shared lookup
 * for the single triple with a given predicate, and getId, getIpAddress and getInstruments build
 * on it. In the other direction, the instrument and array forms of getTriples compute times and
 * address and call the four-argument form. That form calls the two-argument form for the id and
 * address triples and appends the time range.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class NetworkInstrumentRdfUtil 
{



    public static InstrumentId getId (TriplesBundle triples)
        throws RdfException
    {
        // A missing id triple gives UNKNOWN rather than null; two or more id triples still throw
        // from getObject.
        NmxField id = getObject (triples, PredefinedTokens.NMX_TERMS_INSTRUMENT_ID, "instrument id", false);
        return id == null ? InstrumentId.UNKNOWN : (InstrumentId) id;
    }

    public static IpAddressField getIpAddress (TriplesBundle triples)
        throws RdfException
    {
        return (IpAddressField) getObject (triples,  PredefinedTokens.NMX_TERMS_IPADDRESS, "ip address", false);
    }

    public static NmxField getObject (TriplesBundle triples, NmxField subject, String description, boolean mustExist)
        throws RdfException
    {
        TriplesBundle result = triples.getWithPredicate (subject);

        // Because && binds tighter than ||, this throws whenever more than one triple matches, and
        // also on zero matches when mustExist is set. For example, zero matches with mustExist
        // false fall through to the null return below.
        if (mustExist && result.size () !=1 || result.size () >1)
            throw new RdfException ("Could not determine " + description);
        if (!mustExist && result.size () != 1)
            return null;
        return ((Triple) result.iterator ().next ()).getObjectField ();
    } // end getObject
    
    
    /**
     * Builds one instrument per subject, with time 0. A subject without an address triple is
     * skipped; one whose address InetAddress rejects is logged and skipped.
     */
    public static NetworkInstrument[] getInstruments (TriplesBundle triples)
        throws RdfException
    {
        List list = new ArrayList ();
        Collection subjects = triples.getSubjects ();
        Iterator iter = subjects.iterator ();
        while (iter.hasNext ())
        {
            NmxField subject = (NmxField) iter.next ();
            TriplesBundle result = triples.getWithSubject(subject);
            // A duplicate id or address triple for one subject makes these calls throw, which
            // aborts the whole method rather than skipping that subject.
            InstrumentId id = getId (result);
            IpAddressField ip = getIpAddress (result);
            if (ip == null)
                continue;
            try
            {
                list.add (new NetworkInstrumentImpl (id, InetAddress.getByAddress (ip.getAddress ()), 0));
            }
            catch (UnknownHostException e)
            {
                Log.error (NetworkInstrumentImpl.class.getName (), 1, "can not parse ip for " + ip.toString ());
            }
        }
        NetworkInstrument[] instruments = new NetworkInstrument[list.size ()];
        list.toArray (instruments);
        return instruments;
    }
    
    
    public static TriplesBundle getTriples (InstrumentId id, IpAddressField localHostField)
    {
        TriplesBundle result =  TriplesBundle.load(5);
        // An absent or UNKNOWN id yields an empty bundle, since the id is the subject of every
        // triple; the id is also its own instrument-id object.
        if (id == null || id.equals (InstrumentId.UNKNOWN))
            return result;
        result.addTriple (new Triple (id,  PredefinedTokens.NMX_TERMS_INSTRUMENT_ID, id, false));
        if (localHostField != null)
            result.addTriple (new Triple (id,  PredefinedTokens.NMX_TERMS_IPADDRESS, localHostField, false));
        return result;
    }


    public static TriplesBundle getTriples (InstrumentId id, IpAddressField localHostField, NmxTime touchedTime, NmxTime undiscoverTime)
    {
        TriplesBundle result = getTriples (id, localHostField);
        // Repeated because the two-argument form may have returned an empty bundle; without it the
        // time triples would get a null or UNKNOWN subject.
        if (id == null || id.equals (InstrumentId.UNKNOWN))
            return result;
        result.addTriple (new Triple (id,  PredefinedTokens.NMX_TERMS_START_INCLUSIVE, touchedTime, false));
        result.addTriple (new Triple (id,  PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, undiscoverTime, false));
        return result;
    }

    
    public static TriplesBundle getTriples (NetworkInstrument instrument)
    {
        InstrumentId id = instrument.getInstrumentId ();
        IpAddressField localHostField = null;
        // Instrument times are milliseconds and NmxTime takes nanoseconds: a time of 1000 ms with
        // a time to live of 500 ms gives a start of 1,000,000,000 ns and an exclusive end of
        // 1,500,000,000 ns.
        NmxTime touchedTime = new NmxTime (Time.millisToNanos (instrument.getTime()));
        NmxTime undiscoverTime = new NmxTime (Time.millisToNanos (instrument.getTime()+ instrument.getTimeToLive()));
        try
        {
            localHostField = new IpAddressField (instrument.getAddress ().getHostAddress ());
        }
        catch (ParseException e)
        {
            // On a parse failure the address stays null, so the id and time triples are still
            // emitted but no address triple.
            Log.error (NetworkInstrumentRdfUtil.class.getName (), 2, "Cant parse ip address " + instrument.getAddress ().getHostAddress ());
        }
        return getTriples (id, localHostField, touchedTime, undiscoverTime);
    }
    


    public static TriplesBundle getTriples (NetworkInstrument[] instruments)
    {
        TriplesBundle result = TriplesBundle.load(5);
        for (int i=0; i < instruments.length; i++)
            result.addTriples (getTriples (instruments[i]).getTriples ());
        return result;
    }

    

}
