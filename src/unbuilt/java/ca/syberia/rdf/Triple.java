package ca.syberia.rdf;

/**
 * Represents a single RDF Triple consisting of a subject, predicate and
 * object.  Instances of this class should be treated as read-only once created.
 */
public class Triple {
	
	private String m_subject;
	private String m_predicate;
	private String m_object;
	/**
	 * The literal flag takes part in equals, so two triples with the same three strings but
	 * different flags are distinct.
	 */
	private boolean m_literal = false;
	private int m_hash = 0;
	
	// Triple should only be instantiated with subject, predicate and object
	protected Triple() {
		
	}
	
	/**
	 * Creates a Triple instance.
	 * @param aSubject the subject
	 * @param aPredicate the predicate
	 * @param anObject the object
	 */ 
	public Triple( String aSubject, String aPredicate, String anObject ) {
		m_subject = aSubject;
		m_predicate = aPredicate;
		m_object = anObject;
	}
	
	public Triple( String aSubject, String aPredicate, String anObject, boolean literal ) {
		this( aSubject, aPredicate, anObject );
		setLiteral( literal );
	}
	
	public String getObject() {
		return m_object;
	}
	
	public String getPredicate() {
		return m_predicate;
	}
	
	public String getSubject() {
		return m_subject;
	}
	
	public boolean isLiteral() {
		return m_literal;
	}
	
	protected void setLiteral( boolean b ) {
		m_literal = b;
	}

	/**
	 * The literal flag is compared here but left out of hashCode. Triples that differ only in the
	 * flag share a hash, which equals still tells apart.
	 */
	public boolean equals( Object obj ) {
		if( (obj != null) && (obj instanceof Triple) ) {
			Triple that = (Triple)obj;
			return (getSubject().equals( that.getSubject() ) &&
					getPredicate().equals( that.getPredicate() ) &&
					getObject().equals( that.getObject() ) &&
					(isLiteral() == that.isLiteral()) );
		}
		else return false;
	}
	
	/**
	 * For example: Triple[{s} {p} {o} (Literal)].
	 */
	public String toString() {
		return new StringBuffer( "Triple[" ).append( "{" ).append( getSubject() ).append( "}" )
											.append( " {" ).append( getPredicate() ).append( "}" )
											.append( " {" ).append( getObject() ).append( "}" )
											.append( (isLiteral() ? " (Literal)" : "")).append( "]" )
											.toString();
	}
	
	public int hashCode() {
		
		// 0 marks the hash as not computed yet; the setters below reset it.
		if( m_hash == 0 ) {
			int h = 31 * getSubject().hashCode();
			h = 31 * h + getPredicate().hashCode();
			m_hash = 31 * h + getObject().hashCode();
		}
				   
		return m_hash;
	}
	
	protected void setObject( String object ) {
		m_object = object;
		m_hash = 0;
	}
	
	protected void setPredicate( String predicate ) {
		m_predicate = predicate;
		m_hash = 0;
	}

	protected void setSubject( String subject ) {
		m_subject = subject;
		m_hash = 0;
	}
	
}
