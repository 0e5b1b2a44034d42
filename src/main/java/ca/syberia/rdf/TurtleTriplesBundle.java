package ca.syberia.rdf;

import ca.syberia.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This is a class for interacting with RDF "triples", s-p-o (subject, predicate, object).
 * 
 * Triples are added using a Turtle document. 
 * Functional API is provide for retrieving triples (subject-predicate-object) and subjects and predicates.
 * 
 * Also ability to clone, compare, text dump.
 * 
 */
public class TurtleTriplesBundle
{

  // Index is: String (subject), List (triple)
  protected HashMap m_subjectToTriplesMap = new HashMap ();
  /**
   * Subjects in first-seen order. getTripleListForSubject() adds to this list and to
   * m_subjectToTriplesMap together, and removeResource() removes from both, so the two always hold
   * the same subjects.
   */
  protected ArrayList m_subjects = new ArrayList ();
  protected TurtleTriplesBundle m_metaData;
  private boolean m_isMetadata = false;
  
  /**
   * A library specific exception.
   */
  static public class MultipleValuesException extends Exception
  {
    MultipleValuesException(String message)
    {
      super (message);
    }
  }
  
  /**
   * Primary Constructor, builds from a Turtle triple-store.
   * 
   * @param theTurtle
   * @throws TurtleException
   */
  public TurtleTriplesBundle(String theTurtle) throws TurtleException
  {
    readTurtleModel(theTurtle);
    // The private constructor creates no metadata of its own, so the chain stops after one level.
    // The metadata bundle's own getMetadata() returns null.
    m_metaData = new TurtleTriplesBundle(true);
  }
   
  public TurtleTriplesBundle(Reader turtleTriplesReader) throws TurtleException
  {
    try
    {
      BufferedReader inbuf = new BufferedReader(turtleTriplesReader);
      StringBuffer buf = new StringBuffer();
      String line = null;
      
      while ((line = inbuf.readLine()) != null)
      {
        // Each line gets its newline back. The tokenizer needs it to end a '#' comment, and needs
        // trailing whitespace to return a document's final token.
        buf.append(line).append("\n");
      }
      readTurtleModel(buf.toString());
      // The reader is not closed here; the caller owns it, as main() shows.
      m_metaData = new TurtleTriplesBundle(true);
    }
    catch (IOException e)
    {
      throw new TurtleException("Problem reading from provided data source: " + e.toString());
    }
  }


  public TurtleTriplesBundle()
  {
    m_metaData = new TurtleTriplesBundle(true);
  }
  
  public TurtleTriplesBundle(TurtleTriplesBundle sourceTriples)
  {
    this();
    addAllTriplesFrom(sourceTriples);
  }
  
  private TurtleTriplesBundle(boolean isMetadata)
  {
    m_isMetadata = isMetadata;
  }
  
  
  public TurtleTriplesBundle copy()
  {
    return new TurtleTriplesBundle(this);
  }
  
  public boolean isMetaData()
  {
    return m_isMetadata;
  }
  
  public void readTurtleModel(String theTurtle) throws TurtleException
  {
    try
    {
      parseTriples(theTurtle);
    }
    catch (TurtleException te)
    {
      throw te;
    }
    catch (Exception e)
    {
      try
      {
        StringBuffer msg = new StringBuffer("Could not parse turtle\n ");
        msg.append(theTurtle);
        throw new TurtleException(msg.toString());
      }
      catch (Exception e2)
      {
        throw new TurtleException("Could not parse turtle");
      }
    }
  }
  
  /**
   * Triples are appended without checking for duplicates, so adding from the same source twice
   * doubles them. Triple instances are shared, not copied. Metadata is not carried over, so copy()
   * starts with empty metadata.
   */
  public void addAllTriplesFrom(TurtleTriplesBundle sourceTriples)
  {
    Collection subjects = sourceTriples.getSubjects();
    Iterator i = subjects.iterator();
    while (i.hasNext()) {
    	
      String nextSubject = (String) i.next();
      Collection nextTriples = sourceTriples.getTriplesWithSubject(nextSubject);
      List myTriplesWithSameSubject = getTripleListForSubject(nextSubject);
      myTriplesWithSameSubject.addAll(nextTriples);
    }

  }
  /**
   * Add all triples from a particular subject in a source document into this document.
   * 
   * @param sourceTriples  The source document
   * @param subject The desired subject
   */
  public void addAllTriplesFrom(TurtleTriplesBundle sourceTriples, String subject)
  {
    Collection triplesToAdd = sourceTriples.getTriplesWithSubject(subject);
    addTriples(triplesToAdd);
  }

  /**
   * Add all triples from a particular predicate in a source document into this document.
   * 
   * @param sourceTriples  The source document
   * @param predicate The desired predicate
   */
  public void addAllTriplesWithPredicate(TurtleTriplesBundle sourceTriples, String predicate)
  {
    Collection triplesToAdd = sourceTriples.getTriplesForPrediate(predicate);
    addTriples(triplesToAdd);
  }

  private void addTriples(Collection triplesToAdd)
  {
    Iterator i = triplesToAdd.iterator();
    while (i.hasNext())
    {
      addTriple ((Triple)i.next());
    }
  }
  /**
   * All triples in the RDF model.
   * 
   * @return
   */
  public Collection getAllTriples()
  {
    // The order follows the HashMap's iteration, not the order in m_subjects.
    ArrayList answer = new ArrayList();
    Iterator i = m_subjectToTriplesMap.values().iterator();
    while (i.hasNext())
    {
      Collection nextTriples = (Collection)i.next();
      answer.addAll(nextTriples);
    }
    return answer;
  }

  /**
   * Remove a subject and all triples with it.
   * 
   * @param resourceSubjectUri
   */
  public void removeResource (String resourceSubjectUri)
  {
    m_subjectToTriplesMap.remove (resourceSubjectUri);
    m_subjects.remove(resourceSubjectUri);
  }

  /*
   * Functional API to model.
   */

  /**
   * Get all of the triples, unmodifiable, with the given subject & predicate pair, or an empty collection.
   * 
   * @param aSubject
   * @param aPredicate
   * @return the triples
   */
  public Collection getTriplesForSubjectAndPredicate (String aSubject, String aPredicate)
  {
    Collection answer = getTripleListForSubjectAndPredicate(aSubject, aPredicate);
    if(answer == null) {
      return new ArrayList ();
    }
    return Collections.unmodifiableCollection(answer);
  }

  public Collection getTriplesForPrediate(String predicate)
  {
    ArrayList answer = new ArrayList();
    Iterator i = m_subjects.iterator();
    while (i.hasNext())
    {
      Collection triplesToAdd = getTriplesForSubjectAndPredicate((String)i.next(), predicate);
      answer.addAll(triplesToAdd);
    }
    return answer;
  }
  
  /**
   * Perhaps better to use getTriplesForSubjectAndPredicate
   * 
   * @param aSubject
   * @param aPredicate
   * @return
   */
  private Collection getTripleListForSubjectAndPredicate (String aSubject, String aPredicate)
  {
    ArrayList answer = new ArrayList ();
    Collection triplesWithSubject = getTriplesWithSubject(aSubject);
    if (triplesWithSubject == null)
    {
      return answer;
    }
    Iterator i = triplesWithSubject.iterator();
    while (i.hasNext())
    {
      Triple nextTriple = (Triple)i.next();
      if (nextTriple.getPredicate().equals(aPredicate))
      {
        answer.add (nextTriple);
      }
    }
    return answer;
  }
  
  /**
   * Matches on predicate and object within the subject's list and removes every match, including
   * duplicates. Iterator.remove() avoids a ConcurrentModificationException. A subject left with no
   * triples is dropped, so no subject keeps an empty list this way.
   */
  protected boolean removeTriple(Triple aTriple)
  {
    boolean answer=false;
    List triplesList = (List)m_subjectToTriplesMap.get(aTriple.getSubject());
    if(triplesList != null)
    {
      Iterator i = triplesList.iterator();
      while(i.hasNext())
      {
        Triple nextTriple = (Triple)i.next();
        if (nextTriple.getPredicate().equals(aTriple.getPredicate()) &&
            nextTriple.getObject().equals(aTriple.getObject()))
        {
          i.remove();
          answer=true;
        }
      }
      if(triplesList.size() == 0)
      {
        // all triples for this subject were removed so remove resource
        removeResource(aTriple.getSubject());
      }
    }
    return answer;
  }
  
  

  public void readTurtleMetadata(String theTurtle)throws TurtleException
  {
    // Replaces any earlier metadata instead of merging into it. This bundle comes from the public
    // constructor, so isMetaData() returns false for it and it carries metadata of its own.
    m_metaData = new TurtleTriplesBundle();
    m_metaData.readTurtleModel(theTurtle);
  }
  
  public void setMetaData (TurtleTriplesBundle theMetadata)
  {
    m_metaData = theMetadata;
  }
  
  public TurtleTriplesBundle getMetadata()
  {
    return m_metaData;
  }
  
  /**
   * Get the subject names in a Collection.
   * Typically this is a Collection of Strings, all RDF subject names.
   * 
   * @return A Collection of Strings
   */
  public Collection getSubjects()
  {
    // An unmodifiable view, so it reflects later additions and removals.
    return Collections.unmodifiableCollection(m_subjects);
  }
  
  /**
   * Get all of the triples associated with an exact subject match or null if no match.
   * 
   * @param aSubject
   * @return Collection of found trisples or null.
   */
  public Collection getTriplesWithSubject (String aSubject)
  {
    Collection answer = (Collection)m_subjectToTriplesMap.get(aSubject);
    if(answer == null)
    {
      return answer;
    }
    return Collections.unmodifiableCollection (answer);
  }
  
  public Collection getSubjectsWithPrefix(String filter)
  {
    ArrayList answer = new ArrayList();
    String filterWithBracket = filter;
    Iterator i = getSubjects().iterator();
    while(i.hasNext()) {
      Object nextSubject = i.next();
      String nextS = nextSubject.toString();
      if(nextS.startsWith(filterWithBracket)) {
        answer.add(nextSubject);
      }
    }
    return answer;
  }
  
  /**
   * No match returns null, one match returns it, and several matches throw with the count in the
   * message.
   */
  public String getSubjectWithPrefix(String prefix) throws MultipleValuesException {
  	Collection subjects = getSubjectsWithPrefix(prefix);
  	if (subjects.size() == 1) {
  		return (String) subjects.iterator().next();
  	} else {
    	if (subjects.size() > 1) {
      		String msg = subjects.size() + " subjects found for prefix '" + prefix + "'";
      		throw new MultipleValuesException(msg);
    	} else return null;
    }
  }
  
  /**
   * Get all predicates for the supplied subject.
   * 
   * @param subject
   * @return
   */
  public Collection getPredicatesForSubject(String subject)
  {
    List answer = new ArrayList();
    List theTriples = (List) m_subjectToTriplesMap.get (subject);
    if(theTriples == null)
    {
      return answer;
    }
    Iterator i = theTriples.iterator();
    while(i.hasNext())
    {
      Triple nextTriple = (Triple)i.next();
      answer.add (nextTriple.getPredicate ());
    }
    return answer;
  }
  
  /**
   * A missing object and several objects both fall back to defaultValue; the second case also logs
   * a warning.
   */
  public String getObjectForSubjectAndPredicate(String subject, String predicate, String defaultValue)
  {
    try
    {
      String answer = getObjectForSubjectAndPredicate(subject, predicate);
      return answer == null? defaultValue: answer;
    }
    catch (MultipleValuesException e)
    {
      Log.warning(this, 0, e.toString(), e);
      return defaultValue;
    }
  }
  /**
   * Get an object if exactly one exists for the supplied subject and predicate.
   * 
   * @param subject
   * @param predicate
   * @return null if not exactly one can be returned
   * @throws MultipleValuesException
   */
  public String getObjectForSubjectAndPredicate(String subject, String predicate) throws MultipleValuesException
  {
    // The helper always returns a list, so zero matches end at the final return null.
    Collection objects = getTripleListForSubjectAndPredicate(subject, predicate);
    if (objects == null)
    {
      return null;
    }
    if (objects.size() == 1)
    {
      return ((Triple)objects.iterator().next()).getObject();
    }
    if (objects.size() > 1)
    {
    	String msg = objects.size() + " objects found for subject '" + subject + "', predicate '" + predicate + "'";
    	throw new MultipleValuesException(msg);
    	
    }
    return null;  	
  }
  
  /**
   * Return a Collection of attributes (Strings) for the subject-predicate pair or empty Collection if none found.
   * 
   * @param subject
   * @param predicate
   * @return
   */
  public Collection getObjectsForSubjectAndPredicate(String subject, String predicate)
  {
    List answer = new ArrayList ();
    Collection theTriples = getTriplesForSubjectAndPredicate (subject, predicate);
    Iterator i = theTriples.iterator();
    while(i.hasNext())
    {
      Triple nextTriple = (Triple)i.next();
      answer.add (nextTriple.getObject ());
    }
    return answer;
  }
  
  /**
   * Return model as a string.
   */
  public String toString ()
  {
    return writeTriples ();
  }

  /**
   * Return model as a string.
   */
  public String writeTriples ()
  {
    return writeTriples(m_subjects);
  }

  /**
   * Return just the RDF records that are associated with the supplied subject names.
   * 
   * @param subjects A Collection of Strings, each representing the name of a wanted subject.
   * @return the RDF records
   */
  public String writeTriples (Collection subjects)
  {
    if (subjects == null)
      return "";
    StringBuffer answer = new StringBuffer ();
    Iterator i = subjects.iterator();
    while (i.hasNext())
    {
      String nextSubject = (String) i.next ();
      List nextTripleList = (List) m_subjectToTriplesMap.get (nextSubject);
      if (nextTripleList == null)
      {
        continue;
      }
      answer.append(ensureAngleBrackets(nextSubject));
      answer.append("\n");
      Iterator tripleIterator = nextTripleList.iterator ();
      while(tripleIterator.hasNext())
      {
        Triple nextTriple = (Triple)tripleIterator.next();
        answer.append (ensureAngleBrackets (nextTriple.getPredicate()));
        if (nextTriple.isLiteral () == true)
        {
          answer.append(" \"");
          answer.append(nextTriple.getObject());
          answer.append("\"");
        }
        else
        {
          answer.append(" <");
          answer.append(nextTriple.getObject());
          answer.append(">");
        }
        answer.append(";\n");
      }
      answer.append(".\n");
    }
    return answer.toString ();
  }
  
  /**
   * Perform a robust compare of two TripleBundles. 
   * One that considers metadata and content of RDF Triples, not just how TTL is arranged.
   */
  public boolean equals(Object obj)
  {
    // Only this bundle's subjects and predicates are walked. For each pair, the object strings
    // must match in count and content; their literal flags are not compared. Lists with more than
    // one object are sorted first, so order does not matter. Metadata is then compared the same
    // way.
    boolean answer = true;
    if (!(obj != null && obj instanceof TurtleTriplesBundle))
    {
      answer = false;
    }
    else
    {
      TurtleTriplesBundle compBdl = (TurtleTriplesBundle)obj;
      ArrayList subjects = new ArrayList(getSubjects());
      Iterator i = subjects.iterator();
      while (i.hasNext())
      {
        String subject = (String)i.next();
        ArrayList preds = new ArrayList(getPredicatesForSubject(subject));
        Iterator j = preds.iterator();
        while (j.hasNext())
        {
          String pred = (String)j.next();
          ArrayList theseObjects = new ArrayList(getObjectsForSubjectAndPredicate(subject, pred));
          ArrayList compObjects = new ArrayList(compBdl.getObjectsForSubjectAndPredicate(subject, pred));
          
          // Sort both object Lists into the same order so that
          // lists with cardinality > 1 compare independently of order
          if (theseObjects.size() != compObjects.size())
          {
            return false;
          }
          else if (theseObjects.size() > 1)
          {
            // cardinality > 1
            Collections.sort(theseObjects);
            Collections.sort(compObjects);
            if (!theseObjects.equals(compObjects))
              return false;
          }
          else
          {
            // cardinality == 1
            if (!theseObjects.equals(compObjects))
              return false;
          }
        }
      }
      
      // if we are still here then check meta data in same way
      TurtleTriplesBundle theseMetaData = getMetadata();
      TurtleTriplesBundle compMetaData = compBdl.getMetadata();
      if ((theseMetaData == null && compMetaData != null) ||
          (theseMetaData != null && compMetaData == null))
      {
        return false;
      }
      else if (theseMetaData != null && compMetaData != null)
      {
        return theseMetaData.equals(compMetaData);
      }
    }
    return answer;
  }

  
  private static String ensureAngleBrackets(String theString)
  {
    StringBuffer resultBuffer = new StringBuffer("<");
    resultBuffer.append(theString);
    resultBuffer.append(">");
    return resultBuffer.toString();
  }
  
  /**
   * Populates the subject index with new triples from a Turtle document.
   */
  private void parseTriples(String theTurtle) throws Exception
  {
    // A null document adds nothing. Parsing into a non-empty bundle appends to the triples already
    // held.
    if (theTurtle == null)
    {
      return;
    }
    long startTime = 0;
    if (Log.isDebug ())
    {  
       Log.debug (this, 123, "Starting parse triples");
       startTime = new Date().getTime();
    }
    Turtle2Triples parser = new Turtle2Triples(theTurtle);
    parser.parse();
    List triples = parser.getTriples();
    if (Log.isDebug ())
    {  
       Log.debug (this, 456, "Done parsing triples which took: " + (new Date().getTime() - startTime));
    }
    long startIndexTime = 0;
    if (Log.isDebug ())
    {  
       Log.debug (this, 111, "Starting to index triples");
       startIndexTime = new Date().getTime();
    }
    Iterator i = triples.iterator();
    while (i.hasNext())
    {
      addTriple((Triple)i.next());
    }
    if (Log.isDebug ())
    {  
       Log.debug (this, 222, "Done indexing triples which took: " + (new Date().getTime() - startIndexTime));
    }
  }
  
  public void addTriple(Triple theTriple)
  {
    String subject = theTriple.getSubject();
    List bySubjectTriplesList = getTripleListForSubject(subject);
    bySubjectTriplesList.add(theTriple);
  }
  
  /**
   * Creates the subject's list on first use. A lookup through here therefore registers the subject
   * even if nothing is then added to it.
   */
  private List getTripleListForSubject(String subject)
  {
    List bySubjectTriplesList = (List) m_subjectToTriplesMap.get (subject);
    if (bySubjectTriplesList == null)
    {
      m_subjects.add (subject);
      bySubjectTriplesList = new ArrayList ();
      m_subjectToTriplesMap.put (subject, bySubjectTriplesList);
    }
    return bySubjectTriplesList;
  }

  /**
   * Replaces every Triple with the same subject and predicate as the supplied one.
   * 
   * @param theTriple
   * @return true if at least one Triple was replaced
   */
  protected boolean updateTriple(Triple theTriple)
  {
    if (theTriple == null)
    {
      return false;
    }
    boolean answer = false;
    String subject = theTriple.getSubject();
    List triplesList = (List)m_subjectToTriplesMap.get(subject);
    if(triplesList != null)
    {
      for(int i=0; i < triplesList.size(); i++)
      {
        if(((Triple)triplesList.get(i)).getPredicate().equals(theTriple.getPredicate()))
        {
          triplesList.set(i, theTriple);
          answer = true;
        }
      }
    }
    return answer;
  }
 
  public static void main (String[] argv)
  {
    try
    {
      // The file path comes from argv[0]. A missing argument raises an exception that is caught
      // and printed below.
      FileReader myReader = new FileReader(argv[0]);
      TurtleTriplesBundle myTriples = new TurtleTriplesBundle(myReader);
      myReader.close();
      System.out.println(myTriples.writeTriples());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }  
  }
  
}
