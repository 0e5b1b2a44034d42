package ca.syberia.apollo.core.configuration;

import ca.syberia.cfg.AbstractViewGuru;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

/**
 * Base class for Apollo view gurus
 * Subclasses can add their own mappings by overriding addMappings
 */
public class ViewGuruApollo extends AbstractViewGuru {


	public ViewGuruApollo(InstrumentId id) {
		super(id);
	}

	/**
	 * Final so the order stays fixed: general, retrieval, security, then addMappings last, so
	 * subclasses add to groups already built.
	 */
	protected final void initMapping() {
		initGeneral();
		initRetrieval();
		initSecurity();
		addMappings();
	}

	protected void initGeneral() {
		NmxField group = getGeneralViewComposite();
		this.addViewComposite(group,"General");
		this.addUriMapping(group,this.getTopViewComposite(),getGeneralViewOrder());

		// Items start after the highest order already in the group, so earlier entries keep their
		// places. For example, with a maximum of 3 the timeout takes 4 and the post-data interval
		// takes 7.
		int order = this.getMaximumDefinedOrder(group) + 1;


		this.addUriMapping(getViewUri(PredefinedTokens.RESOURCE_UI_TIMEOUT),group,order++);
		this.addUriMapping(getViewUri(PredefinedTokens.RESOURCE_UI_AUTOREFRESH),group,order++);
		this.addUriMapping(getViewUri(PredefinedTokens.RESOURCE_SYSTEM_LOGVERBOSITY),group,order++);
		this.addUriMapping(getViewUri(PredefinedTokens.RESOURCE_DIGITIZER_POSTDATAINTERVAL),group,order++);
	}

	/**
	 * Get the general view composite to add items.
	 *
	 * @return the general view composite uri
	 */
	public NmxField getGeneralViewComposite() {
		return getViewUri(PredefinedTokens.VIEW_GENERAL);
	}


	/**
	 * Get the order for the General group, by default it is first
	 *
	 * @return the order of the General group
	 */
	protected int getGeneralViewOrder() {
		return 1;
	}


	private void initSecurity() {
		// A subclass returning -1 or less leaves the Security group out entirely.
		if (getSecurityViewOrder() > -1) {
			NmxField group = this.getViewUri(PredefinedTokens.RESOURCE_SECURITY);
			this.addViewComposite(group,"Security");
			this.addUriMapping(group,this.getTopViewComposite(), getSecurityViewOrder());
		}
	}

	protected int getSecurityViewOrder() {
		return 2;
	}

	private void initRetrieval() {
		// Unlike Security, Retrieval gets no view composite here, only a mapping under the top
		// view, at order 6 by default.
		if (getRetrievalViewOrder() > -1) {
			NmxField group = this.getViewUri(PredefinedTokens.RESOURCE_RETRIEVAL);
			this.addUriMapping(group,this.getTopViewComposite(), getRetrievalViewOrder());
		}
	}

	protected int getRetrievalViewOrder() {
		return 6;
	}

	protected void addMappings() {

	}
}
