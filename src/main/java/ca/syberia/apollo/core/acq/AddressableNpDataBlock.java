package ca.syberia.apollo.core.acq;

import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.util.progress.ProgressMonitor;

public class AddressableNpDataBlock extends AddressableSizable<NpDataBlock> {
   private final ProgressMonitor m_monitor;

	/**
	 * Wraps the provided {@link NpDataBlock} with the Band Server it came from and
	 * has a null {@link ProgressMonitor}.
	 *
	 * @param bandServer The Band Server where the data block came from.
	 * @param block      The {@link NpDataBlock}.
	 */
	public AddressableNpDataBlock(BandServer bandServer, NpDataBlock block) {
		this(bandServer, block, null);
	}

	/**
	 * Wraps the provided {@link NpDataBlock} with the Band Server it came from and
	 * the given {@link ProgressMonitor}.
	 *
	 * @param bandServer The Band Server where the data block came from.
	 * @param block      The {@link NpDataBlock}.
	 * @param monitor    The {@link ProgressMonitor} to use.  (may be null)
	 */
	public AddressableNpDataBlock(BandServer bandServer, NpDataBlock block, ProgressMonitor monitor) {
      super(bandServer, block);
      m_monitor = monitor;
	}


	public NpDataBlock getBlock() {
		return getObject();
	}

	public ProgressMonitor getMonitor() { return m_monitor; }

	/**
	 * Holds at most one observer, and a later setObserver call replaces it. With none set,
	 * onSuccess and onFailure do nothing.
	 */
	private AddressableNpDataBlockObserver m_observer;
	public interface AddressableNpDataBlockObserver {
		void onSuccess(AddressableNpDataBlock adb, DataBlockProcessResponse response);
		void onFailure(AddressableNpDataBlock adb);
	}
	public void setObserver(AddressableNpDataBlockObserver x) {
		m_observer = x;
	}
	/**
	 * Passes the processing result to the observer together with this wrapper, so the observer can
	 * tell which block it belongs to.
	 */
	public void onSuccess(DataBlockProcessResponse response) {
		if ( null != m_observer ) {
			m_observer.onSuccess(this, response);
		}
	}
	public void onFailure() {
		if ( null != m_observer ) {
			m_observer.onFailure(this);
		}
	}
}
