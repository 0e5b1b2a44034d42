/*
 * Builds the three configurable resources that describe the active store specification (its
 * expression, its type and its date), registers them with the owner and keeps a reference to each.
 * The getters read the current values of those resources, and setValues writes a
 * StoreSpecification into them. Because the references are assigned only in addResources, that
 * method must run before any getter or setValues is called. Subclasses choose which specification
 * types are accepted and how the stored values become a StoreSpecification.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.Validator;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;

import java.util.Date;

public abstract class AbstractStoreSpecificationResourceGroup
	extends ResourceOwnerLocal
{
	/**
	 * These URIs are static, so every subclass registers its resources under the same three
	 * fields.
	 */
	private static final NmxField URI_ACTIVE_STORE_EXPRESSION
		= PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_EXPRESSION;
	private static final NmxField URI_ACTIVE_STORE_SPECIFICATION_TYPE
		= PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_TYPE;
	private static final NmxField URI_ACTIVE_STORE_SPECIFICATION_DATE
		= PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_DATE;



	protected AbstractStoreSpecificationResourceGroup( NmxField uri,
													   NmxField type,
													   int typeIndex,
													   Label label )
	{
		super( uri, type, typeIndex, label );
	}


	@Override
	protected void addResources()
	{
		// The expression starts out as MyInstrumentId.get(). It is checked by the validator that
		// the template creator builds for the same URI, so table entries and the active group
		// accept the same expressions.
		ConfigResource expression
			= new ConfigResource( URI_ACTIVE_STORE_EXPRESSION,
								  StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_EXPRESSION,
								  MyInstrumentId.get(),
								  true,
								  new Label( new NmxString( "Store Specification" )) );
		expression.setComment( "A Directory, File of a local Store or a IP Address for a remote Store" );
		expression.setValidator( AbstractStoreRegistryTemplateCreator.getSpecificationValidator( URI_ACTIVE_STORE_EXPRESSION ) );
		addConfigurableResource( expression );
		m_expression = expression;


		// A new group defaults to the file specification type until setValues or configuration
		// changes it.
		ConfigResource specificationType
			= new ConfigResource( URI_ACTIVE_STORE_SPECIFICATION_TYPE,
								  StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_TYPE,
								  FileStoreSpecification.TYPE,
								  false,
								  new Label( new NmxString( "Store Specification Type" )) );
		specificationType.setComment( "Either Local, Remote, or Discovery" );
		specificationType.setValidator( getSpecificationTypeValidator( URI_ACTIVE_STORE_SPECIFICATION_TYPE ));
		addConfigurableResource( specificationType );
		m_type = specificationType;


		// The date defaults to the moment the resources are added, stored as epoch milliseconds in
		// an NmxNumber.
		ConfigResource specificationDate
			= new ConfigResource( URI_ACTIVE_STORE_SPECIFICATION_DATE,
								  StoreRegistryLibrary.TYPE_STORE_SPECIFICATION_DATE,
								  new NmxNumber( new Date().getTime()),
								  true,
								  new Label( new NmxString( "Store Specification Date" )) );
		// Only non-negative millisecond values pass, so a pre-1970 value such as -1 is rejected.
		specificationDate.setValidator( new RangeValidator( getValidatorUri( URI_ACTIVE_STORE_SPECIFICATION_DATE ),
															0L,
															Long.MAX_VALUE ));
		specificationDate.setComment( "Number of milliseconds since epoch (January 1, 1970 (UTC)" );
		addConfigurableResource( specificationDate );
		m_date = specificationDate;
	}


	/**
	 * Called from addResources while the type resource is built, so an implementation must not
	 * rely on the three resource fields being set yet.
	 */
	protected abstract Validator getSpecificationTypeValidator( NmxField fullFieldUri );

	public abstract StoreSpecification getStoreSpecification();


	public NmxField getSpecification()
	{
		return( m_expression.getValue() );
	}


	public NmxField getSpecificationType()
	{
		return( m_type.getValue() );
	}


	public NmxNumber getSpecificationDate()
	{
		// The cast relies on the date resource holding an NmxNumber, which is what both
		// addResources and setValues store.
		return( (NmxNumber )m_date.getValue() );
	}


	/**
	 * The values are applied one at a time in a fixed order. If a later call throws
	 * ValidationException, the resources written before it keep their new values.
	 */
	public void setValues( StoreSpecification spec )
		throws ValidationException
	{
		m_expression.setValueIfValid( NmxFieldFactory.load( spec.getExpression() ));
		m_type.setValueIfValid( spec.getType() );
		m_date.setValueIfValid( new NmxNumber( spec.getDate().getTime() ));
	}


	/**
	 * These are null until addResources has run.
	 */
	private ConfigResource m_expression;
	private ConfigResource m_type;
	private ConfigResource m_date;
}
