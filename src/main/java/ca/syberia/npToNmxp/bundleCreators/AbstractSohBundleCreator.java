/*
 * Supplies bundle creators with typed lookups of state-of-health values. processMetadata must run
 * first: it resolves each TypeKey from getTypes() against the metadata and caches the matching
 * resource along with its units, multiplier and offset. writeData implementations then call
 * getValue or getValueAsFloat with the same keys to read the current value from a TriplesBundle.
 * Float.MAX_VALUE serves as the "no value" result, and subclasses test for it before writing a
 * field.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.apollo.core.status.DataValueFormatter;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.SchemaFinder;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSohBundleCreator extends AbstractNmxpBundleCreator {
	/**
	 * Identifies a metadata resource by its type and parent type, each with an optional index; -1
	 * means no index.
	 */
	static class TypeKey {
		final NmxField m_type;
		final int m_typeIndex;
		final NmxField m_parentType;
		final int m_parentTypeIndex;
		final int m_hash;
		private final boolean m_checkSubClasses;

		TypeKey(NmxField type, NmxField parentType) {
			this(type, -1, parentType, -1, false);
		}

		TypeKey(NmxField type, NmxField parentType, boolean checkSubClasses) {
			this(type, -1, parentType, -1, checkSubClasses);
		}

		TypeKey(NmxField type, int typeIndex, NmxField parentType, int parentTypeIndex) {
			this(type, typeIndex, parentType, parentTypeIndex, false);
		}

		private TypeKey(NmxField type, int typeIndex, NmxField parentType, int parentTypeIndex, boolean checkSubClasses) {
			m_type = type;
			m_typeIndex = typeIndex;
			m_parentType = parentType;
			m_parentTypeIndex = parentTypeIndex;
			m_checkSubClasses = checkSubClasses;

			// Because + binds tighter than ^, this is (typeHash + parentHash) XOR the indexes. A
			// -1 index contributes 0, so it hashes the same as index 0, while equals still tells
			// them apart.
			m_hash = m_type.hashCode() + m_parentType.hashCode() ^ (m_typeIndex>-1 ? m_typeIndex : 0) ^ (m_parentTypeIndex>-1 ? m_parentTypeIndex : 0);
		}

		/**
		 * First tries a direct lookup by parent and type. When that finds nothing and subclass
		 * checking is on, it searches every subclass of the parent type and each resource of those
		 * subclasses. It returns the first part of the wanted type, in the iteration order of
		 * those collections.
		 */
		NmxField getResource(MetaBundle metadata) throws MultipleValuesException {
			NmxField result = metadata.getResource(m_parentType, m_parentTypeIndex, m_type, m_typeIndex);

			if (result==null && m_checkSubClasses) {
				Collection<NmxField> subClasses = SchemaFinder.get().getSubClassesOf(m_parentType);
				for (Iterator<NmxField> parentTypeIt = subClasses.iterator(); parentTypeIt.hasNext(); ) {
					NmxField parentType = parentTypeIt.next();
					Set<NmxField> parentResources = metadata.getResourcesOfType(parentType);
					for (Iterator<NmxField> parentResourcesIt = parentResources.iterator(); parentResourcesIt.hasNext(); ) {
						NmxField parentResource = parentResourcesIt.next();
						NmxField partOfType = metadata.getPartOfType(parentResource, m_type);
						if (partOfType != null) return partOfType;
					}
				}
			}

			return result;
		}

		public int hashCode() {
			return m_hash;
		}

		/**
		 * m_checkSubClasses is not compared, so two keys that differ only in that flag are equal
		 * and share one map entry.
		 */
		public boolean equals(Object obj) {
			TypeKey that = (TypeKey)obj;
			return m_typeIndex==that.m_typeIndex && m_parentTypeIndex==that.m_parentTypeIndex &&
				m_type.equals(that.m_type) && m_parentType.equals(that.m_parentType);
		}

		public String toString() {
			return m_type + ":" + m_typeIndex + " child of " + m_parentType + ":" + m_parentTypeIndex;
		}
	}
	/**
	 * Caches the units and scaling of a resource once, when metadata is processed, so per-packet
	 * conversions need no metadata access.
	 */
	static class ResourceDescriptor {
		final NmxField m_resource;
		final NmxField m_units;
		final NmxNumber m_multiplier;
		final NmxNumber m_offset;

		ResourceDescriptor(NmxField resource, MetaBundle metadata) {
			m_resource = resource;
			m_units = metadata.getUnits(resource);
			m_multiplier = metadata.getMultiplier(resource);
			m_offset = metadata.getOffset(resource);
		}

		public NmxField getResource() {
			return m_resource;
		}

		public NmxField getUnits() {
			return m_units;
		}

		public NmxNumber getMultiplier() {
			return m_multiplier;
		}

		public NmxNumber getOffset() {
			return m_offset;
		}
	}


	abstract TypeKey [] getTypes();

	/**
	 * Filled only by processMetadata and never cleared. A later call overwrites entries for keys
	 * it finds, and entries for keys it does not find stay as they were.
	 */
	private final Map<TypeKey, ResourceDescriptor> m_typeToResourceMap = new HashMap<>();

	public final void processMetadata(MetaBundle metadata) {
		TypeKey [] types = getTypes();
		for (TypeKey key : types) {
			try {
				NmxField resource = key.getResource(metadata);
				if (resource != null) {
					m_typeToResourceMap.put(key, new ResourceDescriptor(resource, metadata));
				}
			} catch (MultipleValuesException e) {
				// A key whose lookup throws is left out of the map, so later reads of it return
				// null or Float.MAX_VALUE.
				e.printStackTrace();
			}
		}
	}

	NmxField getValue(TriplesBundle data, TypeKey key) {
		NmxField resource = getResource(key);
		if (resource != null) {
			try {
				return data.getObjectWithSubjectPredicate(resource, RdfSchema.RDF_VALUE);
			} catch (MultipleValuesException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns Float.MAX_VALUE when the key is unmapped, the value is missing or not a number, or
	 * several values exist.
	 */
	float getValueAsFloat(TriplesBundle data, TypeKey key, NmxField toUnits) {
		float result = Float.MAX_VALUE;

		NmxField resource = getResource(key);
		if (resource != null) {
			try {
				NmxField value = data.getObjectWithSubjectPredicate(resource, RdfSchema.RDF_VALUE);
				if (value != null && value.isNumber()) {
					ResourceDescriptor descriptor = getResourceDescriptor(key);
					result = convertToFloat(descriptor, value, toUnits);
				}
			} catch (MultipleValuesException e) {
				Log.warning(this, 2, "Multiple values for " + resource);
			}
		}

		return result;
	}

	/**
	 * With both units known, it converts the value and then applies value*multiplier+offset, using
	 * 1 and 0 for whichever is absent. For example, 2.0 after conversion with multiplier 1.5 and
	 * offset 0.25 gives 3.25. Incompatible units leave Float.MAX_VALUE.
	 */
	protected float convertToFloat(ResourceDescriptor descriptor, NmxField value, NmxField toUnits) {
		NmxField fromUnits = descriptor.getUnits();
		float result = Float.MAX_VALUE;

		if (toUnits!=null && fromUnits!=null) {
			try {
				result = (float) DataValueFormatter.getValueInUnits((NmxNumber) value, fromUnits, toUnits);
				NmxNumber multiplier = descriptor.getMultiplier();
				NmxNumber offset = descriptor.getOffset();
				if (multiplier != null || offset != null) {
					result  = result * (multiplier==null ? 1.0f : multiplier.floatValue()) + (offset==null ? 0.0f : offset.floatValue());
				}
			} catch (IncompatibleUnitsException e) {
				Log.warning(this, 1, "Cannot convert from " + fromUnits + " to " + toUnits);
			}
		} else {
			// If either unit is null, the raw number is returned with no conversion and no
			// multiplier or offset.
			result = ((NmxNumber) value).floatValue();
		}

		return result;
	}

	NmxField getResource(TypeKey key) {
		ResourceDescriptor resourceDescriptor = m_typeToResourceMap.get(key);
		if (resourceDescriptor!=null) return resourceDescriptor.getResource();
		return null;
	}

	ResourceDescriptor getResourceDescriptor(TypeKey key) {
		return m_typeToResourceMap.get(key);
	}
}
