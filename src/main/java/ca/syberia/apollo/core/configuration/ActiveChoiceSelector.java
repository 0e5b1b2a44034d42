/*
 * Keeps a library's active-choice resource matched to a real resource, and copies the chosen
 * library entry's values back onto that real resource. On construction it looks for an entry whose
 * name and every valued part equal the real resource's. If there is none, it adds a templated
 * entry built from the real resource and selects it. If a match exists but is not the active one,
 * it selects the match. An observer on the active-choice resource and on the current entry's
 * resources copies differing part values from the chosen entry to the real resource and submits
 * them, and moves itself to the new entry when the choice changes.
 */
package ca.syberia.apollo.core.configuration;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.ResourceLibrary;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfException;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ActiveChoiceSelector {
	private final NmxField m_realResource;
	private final ResourceLibrary m_library;
	/**
	 * Looked up once in the constructor from the library; the entry it names is read again from
	 * its value on each use.
	 */
	private final ConfigResource m_activeChoiceResource;

	public ActiveChoiceSelector(NmxField realResource, ResourceLibrary library, NmxField activeChoiceUri) {
		m_realResource = realResource;
		m_library = library;
		m_activeChoiceResource = getActiveChoiceConfigResource(activeChoiceUri);
		// Observers are attached to the entry named by the current value, before that value may be
		// replaced below; the observer moves itself to the new entry when the choice resource
		// reports a change.
		addConfigObservers();

		setActiveChoiceIfNotAlreadySet();
	}

	private void addConfigObservers() {
		ResourceOwnerLocal activeChoiceEntry = getActiveChoiceEntry();
		ActiveChoiceChangedObserver observer = new ActiveChoiceChangedObserver(activeChoiceEntry);
		getActiveChoiceResource().addObserver(observer);
		activeChoiceEntry.addAllResourceObserver(observer);
	}

	public NmxField getRealResource() {
		return m_realResource;
	}

	public void setActiveChoiceIfNotAlreadySet() {
		NmxField realActiveChoice = getRealChoiceInLibrary();
		try {
			if (realActiveChoice == null) {
				// No entry matches the real resource, so a new templated entry is made from it and
				// becomes the active choice.
				TemplatedEntry entry = addLibraryEntryBasedOnReal();
				setActiveChoice(entry.getUri());
			} else if (! getActiveChoice().equals(realActiveChoice)) {
				// A matching entry exists but another one is active, so the matching one is
				// selected.
				getActiveChoiceResource().setValueIfValid(realActiveChoice);
			}
		} catch (ValidationException e) {
			// A rejected value leaves the choice as it was; the failure is only logged.
			Log.warning(this, 1, "Could not set active choice of sensor", e);
		}
	}

	/**
	 * Returns the URI of the first entry that has the same name as the real resource and whose
	 * parts all match it, or null when none does.
	 */
	protected NmxField getRealChoiceInLibrary() {
		NmxField realResource = getRealResource();
		ResourceInfo rdf = ConfigServiceFinder.get().getRdf();
		NmxField realName = getSensorName(rdf, realResource);
		for (Iterator it = getEntries().iterator(); it.hasNext();) {
			TemplatedEntry entry = (TemplatedEntry) it.next();
			NmxField entryName = getSensorName(rdf, entry.getUri());
			if (entryName != null && realName.equals(entryName)) {
				if (isAllEqual(rdf, realResource, entry)) {
					return entry.getUri();
				}
			}
		}
		return null;
	}

	private NmxField getSensorName(ResourceInfo rdf, NmxField sensorResource) {
		NmxField sensorNameResource = null;
		try {
			sensorNameResource = rdf.getPartOfType(sensorResource, ConfigSchema.TYPE_NAME);
		} catch (MultipleValuesException e) {
			// An ambiguous name (several name parts) counts as no name, so that entry is skipped
			// during matching.
			return null;
		}
		return rdf.getValue(sensorNameResource);
	}

	void setChoiceToReal() throws RdfException, ValidationException {
		ResourceInfo rdf = copyChoiceToReal();

		// All differing values go out as one change set; when nothing differs the set is empty.
		ConfigServiceFinder.get().submitChanges(rdf);
	}

	private ResourceInfo copyChoiceToReal() throws RdfException {
		ResourceInfo rdf = ConfigServiceFinder.get().getRdf();
		NmxField choiceParentPart = getActiveChoice();
		NmxField realParentPart = getRealResource();

		ResourceInfo changes = new ResourceInfo();
		return copyChoiceToReal(rdf, realParentPart, choiceParentPart, changes);
	}

	/**
	 * Walks the real resource's parts and pairs each with the choice part of the same type and
	 * index. Pairs with no choice counterpart are skipped, valueless parts are compared level by
	 * level, and a change is recorded only where the choice has a value that differs. Example:
	 * real part value 5, choice part value 7 records 7; choice part with no value records nothing.
	 */
	private ResourceInfo copyChoiceToReal(ResourceInfo rdf, NmxField realParentPart, NmxField choiceParentPart,
			ResourceInfo changes) throws RdfException {
		for (Iterator it = rdf.getParts(realParentPart).iterator(); it.hasNext();) {
			NmxField realPart = (NmxField) it.next();

			NmxField realValue = rdf.getValue(realPart);
			int index = rdf.getIndex(realPart);
			NmxField type = rdf.getType(realPart);
			NmxField choicePart = getEntryPart(rdf, choiceParentPart, index, type);
			if (choicePart == null) {
				continue;
			}
			if (realValue == null) {
				// A part without a value holds nested parts; copy those and go on with the siblings
				copyChoiceToReal(rdf, realPart, choicePart, changes);
				continue;
			}

			NmxField choiceValue = rdf.getValue(choicePart);
			if (choiceValue != null && !choiceValue.equals(realValue)) {
				changes.setValue(realPart, choiceValue);
			}
		}
		return changes;
	}

	private boolean isAllEqual(ResourceInfo rdf, NmxField realOwner, ResourceOwner entry) {
		NmxField realParentPart = realOwner;
		NmxField entryParentPart = entry.getUri();
		return isAllEqual(rdf, realParentPart, entryParentPart);
	}

	/**
	 * The check goes one way: each valued real part needs an equal entry part, while extra parts
	 * in the entry are ignored. A missing counterpart, a missing entry value or an RdfException
	 * all give false.
	 */
	private boolean isAllEqual(ResourceInfo rdf, NmxField realParentPart, NmxField entryParentPart) {
		try {
			for (Iterator it = rdf.getParts(realParentPart).iterator(); it.hasNext();) {
				NmxField realPart = (NmxField) it.next();
				NmxField realValue = rdf.getValue(realPart);
				int index = rdf.getIndex(realPart);
				NmxField type = rdf.getType(realPart);

				NmxField entryPart = getEntryPart(rdf, entryParentPart, index, type);
				if (entryPart == null) {
					return false;
				}

				if (realValue == null) {
					// A part without a value holds nested parts; compare those and go on with the siblings
					if (!isAllEqual(rdf, realPart, entryPart)) {
						return false;
					}
					continue;
				}

				NmxField entryValue = rdf.getValue(entryPart);
				if (entryValue == null) {
					return false;
				}
				if (!entryValue.equals(realValue)) {
					return false;
				}
			}
			return true;
		} catch (RdfException e) {
			Log.warning(this, 2, "Error find real active sensor", e);
		}
		return false;
	}

	/**
	 * A negative index marks an unindexed part, found as the single part of that type. Otherwise
	 * the part is found only when exactly one part of the type has that index; zero or two matches
	 * give null.
	 */
	private NmxField getEntryPart(ResourceInfo rdf, NmxField entryParentPart, int index, NmxField type)
			throws MultipleValuesException {
		NmxField entryPart = null;
		if (index < 0) {
			entryPart = rdf.getPartOfType(entryParentPart, type);
		} else {
			List partsOfType = rdf.getPartsOfType(entryParentPart, type, index);
			if (partsOfType.size() == 1) {
				entryPart = (NmxField) partsOfType.get(0);
			}
		}
		return entryPart;
	}

	private Collection getEntries() {
		return m_library.getEntries();
	}

	private TemplatedEntry addLibraryEntryBasedOnReal() {
		return m_library.addTemplatedEntry(getRealResource());
	}

	private void setActiveChoice(NmxField choice) throws ValidationException {
		ConfigResource activeChoiceResource = getActiveChoiceResource();
		activeChoiceResource.setValueIfValid(choice);
	}

	private NmxField getActiveChoice() {
		return getActiveChoiceResource().getValue();
	}

	ConfigResource getActiveChoiceResource() {
		return m_activeChoiceResource;
	}

	private ConfigResource getActiveChoiceConfigResource(NmxField activeChoiceUri) {
		return (ConfigResource) m_library.getResource(activeChoiceUri);
	}

	ResourceOwnerLocal getActiveChoiceEntry() {
		return m_library.getEntry(getActiveChoice());
	}

	class ActiveChoiceChangedObserver implements Observer {
		private ResourceOwnerLocal m_activeChoiceEntry;

		ActiveChoiceChangedObserver(ResourceOwnerLocal currentActiveChoiceEntry) {
			m_activeChoiceEntry = currentActiveChoiceEntry;
		}

		public void update(Observable o, Object arg) {
			// Only a notification carrying the choice resource's URI means the selection changed;
			// the observer then leaves the old entry's resources and watches the new entry's.
			if (arg.equals(getActiveChoiceResource().getUri())) {
				m_activeChoiceEntry.removeAllResourceObserver(this);
				m_activeChoiceEntry = getActiveChoiceEntry();
				m_activeChoiceEntry.addAllResourceObserver(this);
			}
			// Any notification, from the choice or from the entry's resources, copies the entry to
			// the real resource again.
			try {
				setChoiceToReal();
			} catch (RdfException e) {
				e.printStackTrace();
			} catch (ValidationException e) {
				e.printStackTrace();
			}
		}
	}
}
