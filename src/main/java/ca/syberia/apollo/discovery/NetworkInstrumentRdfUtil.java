/*
 * Converts between discovered instruments and RDF triples. Reading goes through getOptionalObject,
 * which pulls the single object for a predicate from a model, and getInstruments groups a model by
 * subject to build one NetworkInstrumentImpl per subject. Writing runs the other way through a
 * chain of getTriples overloads, each adding its own predicates to the collection returned by the
 * shorter one. The array overload then merges every instrument's triples into one model. Reading
 * back uses the id, address, boot time and port, but not the start and end times that are written
 * out.
 */
package ca.syberia.apollo.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NetworkInstrumentRdfUtil {

   private NetworkInstrumentRdfUtil() {
   }

   /**
    * A missing id, or more than one id triple, yields UNKNOWN_INSTRUMENT rather than null.
    */
   public static InstrumentId getId(RdfModelReadOnly triples) {
      NmxField id = getOptionalObject(triples, PredefinedTokens.NMX_TERMS_INSTRUMENT_ID);
      return (id == null) ? TokenConstants.UNKNOWN_INSTRUMENT : (InstrumentId) id;
   }

   public static IpAddressField getIpAddress(RdfModelReadOnly triples) {
      return (IpAddressField) getOptionalObject(triples, PredefinedTokens.NMX_TERMS_IPADDRESS);
   }

   public static NmxTime getBootTime(RdfModelReadOnly triples) {
      return (NmxTime) getOptionalObject(triples, PredefinedTokens.NMX_TERMS_BOOT_TIME);
   }

   public static NmxNumber getHttpPort(RdfModelReadOnly triples) {
      return (NmxNumber) getOptionalObject(triples, PredefinedTokens.NMX_TERMS_HTTP_PORT);
   }

   // optional
   public static NmxField getOptionalObject(RdfModelReadOnly triples, NmxField term) {
      // Returns null both when the predicate is absent and when it appears more than once; for
      // example, two address triples for one subject yield null, not the first one.
      RdfModel result = triples.getWithPredicate(term);
      if (result.size() == 1) {
         return (result.iterator().next()).getObjectField();
      } else {
         return null;
      }
   }

   // mandatory
   public static NmxField getMandatoryObject(RdfModelReadOnly triples, NmxField term, String string) throws RdfException {
      // Throws unless exactly one triple has the predicate; the message names the value using the
      // caller's description string.
      RdfModel result = triples.getWithPredicate(term);
      if (result.size() != 1 || result.size() > 1) {
         throw new RdfException("Could not determine " + string);
      }
      if (result.size() == 1) {
         return (result.iterator().next()).getObjectField();
      } else {
         return null;
      }
   }

   /**
    * Builds one instrument per subject that has an address triple; others are skipped. Each starts
    * with a last-heard time of 0, and the port defaults to 80 when none is given.
    */
   public static NetworkInstrument[] getInstruments(RdfModelReadOnly triples) {
      List<NetworkInstrumentImpl> list = new ArrayList<NetworkInstrumentImpl>();
      Collection<NmxField> subjects = triples.getSubjects();
      for (NmxField subject : subjects) {
         // Narrows the model to this subject so the getters below see only one instrument's
         // triples.
         RdfModel result = triples.getWithSubject(subject);
         InstrumentId id = getId(result);
         IpAddressField ip = getIpAddress(result);
         // A subject without exactly one address triple is skipped, since no InetAddress can be
         // built for it.
         if (ip == null)
            continue;
         NmxTime boot = getBootTime(result);
         NmxNumber httpPort = getHttpPort(result);
         int port = (httpPort == null) ? 80 : httpPort.intValue();
         try {
            // The last-heard time starts at 0 and the default time to live applies.
            // InetAddress.getByAddress throws UnknownHostException when the byte array is not 4 or
            // 16 bytes long.
            list.add(new NetworkInstrumentImpl(id, InetAddress.getByAddress(ip.getAddress()), 0, boot,port));
         } catch (UnknownHostException e) {
            // The bad entry is logged and dropped, and the loop carries on with the next subject.
            Log.error(NetworkInstrumentImpl.class.getName(), 1, "can not parse ip for " + ip.toString());
         }
      }
      NetworkInstrument[] instruments = new NetworkInstrument[list.size()];
      instruments = list.toArray(instruments);
      return instruments;
   }

   public static Collection<Triple> getTriples(InstrumentId id, IpAddressField localHostField) {
      // Capacity 5 covers the id, address, start, end and port triples that the longest overload
      // chain adds.
      Collection<Triple> result = new ArrayList<Triple>(5);
      // A null or unknown id yields an empty collection, and the longer overloads check the same
      // condition, so they add nothing either.
      if (id != null && !id.equals(TokenConstants.UNKNOWN_INSTRUMENT)) {
         // The id is both subject and object, which is the triple getId reads back.
         result.add(TripleFactory.triple(id, PredefinedTokens.NMX_TERMS_INSTRUMENT_ID, id, true));
         if (localHostField != null) {
            result.add(TripleFactory.triple(id, PredefinedTokens.NMX_TERMS_IPADDRESS, localHostField, true));
         }
      }
      return result;
   }

   public static Collection<Triple> getTriples(InstrumentId id, IpAddressField localHostField, NmxTime touchedTime, NmxTime undiscoverTime) {
      Collection<Triple> result = getTriples(id, localHostField);
      if (id != null && !id.equals(TokenConstants.UNKNOWN_INSTRUMENT)) {
         // The touched time opens the validity interval and the undiscover time closes it,
         // exclusive.
         result.add(TripleFactory.triple(id, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, touchedTime, true));
         result.add(TripleFactory.triple(id, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, undiscoverTime, true));
      }
      return result;
   }

   public static Collection<Triple> getTriples(InstrumentId id, IpAddressField localHostField, NmxTime touchedTime, NmxTime undiscoverTime, NmxNumber port) {
      Collection<Triple> result = getTriples(id, localHostField, touchedTime, undiscoverTime);
      if (id != null && !id.equals(TokenConstants.UNKNOWN_INSTRUMENT)) {
         result.add(TripleFactory.triple(id, PredefinedTokens.NMX_TERMS_HTTP_PORT, port, true));
      }
      return result;
   }

   public static Collection<Triple> getTriples(NetworkInstrument instrument) {
      InstrumentId id = instrument.getInstrumentId();
      IpAddressField localHostField = null;
      long bootTime = instrument.getBootTime();
      NmxTime touchedTime = NmxTime.get(Time.millisToNanos(instrument.getTime()));
      // Example: last heard at 1000 ms with a 30000 ms time to live gives a start of 1000 ms and
      // an end of 31000 ms, both converted to nanoseconds.
      NmxTime undiscoverTime = NmxTime.get(Time.millisToNanos(instrument.getTime() + instrument.getTimeToLive()));
      try {
         // If the address cannot be parsed, the field stays null, so no address triple is written
         // and getInstruments would skip this instrument when reading the triples back.
         localHostField = IpAddressField.get(instrument.getAddress().getHostAddress());
      } catch (ParseException e) {
         Log.error(NetworkInstrumentRdfUtil.class.getName(), 2, "Cannot parse ip address " + instrument.getAddress().getHostAddress());
      }
      NmxNumber httpPort = NmxNumber.get(instrument.getHttpPort());
      Collection<Triple> result = getTriples(id, localHostField, touchedTime, undiscoverTime, httpPort);
      // Boot time is written only when it is known, matching the 0 that NetworkInstrumentImpl
      // stores for a missing one.
      if (bootTime > 0) {
         result.add(TripleFactory.triple(id, PredefinedTokens.NMX_TERMS_BOOT_TIME, NmxTime.get(Time.millisToNanos(bootTime))));
      }
      return result;
   }

   public static RdfModel getTriples(NetworkInstrument[] instruments) {
      RdfModel result = RdfModelFactory.load(6);
      for (NetworkInstrument instrument : instruments) {
         result.addTriples(getTriples(instrument));
      }
      return result;
   }

}
