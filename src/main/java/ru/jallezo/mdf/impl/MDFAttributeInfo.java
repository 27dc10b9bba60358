package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.jmi.model.AttributeKindEnum;

import ru.jallezo.mdf.ext.MDFClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;

/**
 * Metadaten eines Attributs: Name, Typ, Initialwert, Art, Marker-Attribute, Tags und Flags.
 * Generierte Klassen koennen {@link #getValue(MDFObject)} und {@link #setValue(MDFObject, Object)}
 * fuer den direkten Feldzugriff ueberschreiben; sonst geht der Zugriff ueber den Namen.
 */
public class MDFAttributeInfo extends MDFFeatureInfo {

	/** The value may be localized. */
	public static final int LOCALIZATION_POSSIBLE = 1;
	/** The attribute is the marker attribute of another feature. */
	public static final int MARKER_ATTRIBUTE = 2;
	/** The value is set automatically by the repository. */
	public static final int AUTO_VALUE_ATTRIBUTE = 4;
	/** The attribute cannot be written (e.g. a bean property without setter). */
	public static final int READ_ONLY = 8;
	/** The attribute may be changed without a lock on the artifact. */
	public static final int MODIFIABLE_WITHOUT_LOCK = 16;
	/** The metamodel defines no initial value for the attribute. */
	public static final int NO_DEFINED_INITIAL_VALUE = 32;

	/**
	 * Bit set of the constants above, combined by OR: MARKER_ATTRIBUTE | READ_ONLY gives 10, and
	 * each isX test masks one bit.
	 */
	private final int _flags;
	private final String _ownerName;
	private final Object _initialValue;
	private final Object _type;
	private final AttributeKindEnum _attributeKind;
	private final Set<MDFTag> _tags;
	/**
	 * Not final and null until setDeclaringClass is called after construction.
	 */
	private Class<? extends MDFClass<?>> _declaringClass;

	public MDFAttributeInfo(int flags, String name, String ownerName, Object initialValue, Class<?> type) {
		// The short forms pass no attribute kind and no marker attributes.
		this(flags, name, ownerName, initialValue, type, null, null, Collections.emptySet());
	}

	public MDFAttributeInfo(int flags, String name, String ownerName, Object initialValue, Class<?> type,
			Collection<MDFTag> tags) {
		this(flags, name, ownerName, initialValue, type, null, null, tags);
	}

	/**
	 * @param type the value type: a Java class or a primitive type of the metamodel
	 */
	public MDFAttributeInfo(int flags, String name, String ownerName, Object initialValue, Object type,
			AttributeKindEnum attributeKind, MDFMarkerAttributeInfo[] markerAttributes, Collection<MDFTag> tags) {
		super(name, markerAttributes);
		_flags = flags;
		_ownerName = ownerName;
		_initialValue = initialValue;
		_type = type;
		_attributeKind = attributeKind;
		// Null or empty tags map to the shared empty set, since EnumSet.copyOf throws on an empty
		// collection that is not an EnumSet. Otherwise a copy is kept, so later changes to the
		// caller's collection do not show here.
		_tags = tags == null || tags.isEmpty() ? Collections.emptySet()
				: Collections.unmodifiableSet(EnumSet.copyOf(tags));
	}

	/** Name of the meta class that owns the attribute. */
	public String getOwnerName() {
		return _ownerName;
	}

	public Object getInitialValue() {
		return _initialValue;
	}

	public boolean hasNoDefinedInitialValue() {
		// A null initial value counts as undefined even when the flag is not set.
		return (_flags & NO_DEFINED_INITIAL_VALUE) != 0 || _initialValue == null;
	}

	@Override
	public Class<?> getFeatureType() {
		// Null when the type is a metamodel primitive type rather than a Java class; getType
		// returns it in either case.
		return _type instanceof Class ? (Class<?>) _type : null;
	}

	/** The type as given: a Java class or a primitive type of the metamodel. */
	public Object getType() {
		return _type;
	}

	public AttributeKindEnum getAttributeKind() {
		return _attributeKind;
	}

	public Set<MDFTag> getTags() {
		return _tags;
	}

	public int getFlags() {
		return _flags;
	}

	public boolean isLocalizationPossible() {
		return (_flags & LOCALIZATION_POSSIBLE) != 0;
	}

	public boolean isMarkerAttribute() {
		return (_flags & MARKER_ATTRIBUTE) != 0;
	}

	public boolean isAutoValueAttribute() {
		return (_flags & AUTO_VALUE_ATTRIBUTE) != 0;
	}

	public boolean isReadOnly() {
		return (_flags & READ_ONLY) != 0;
	}

	public boolean canBeModifiedWithoutLock() {
		return (_flags & MODIFIABLE_WITHOUT_LOCK) != 0;
	}

	/** The meta class proxy type (MDFClass) of the meta class that declares the attribute. */
	public Class<? extends MDFClass<?>> getDeclaringClass() {
		return _declaringClass;
	}

	public void setDeclaringClass(Class<? extends MDFClass<?>> declaringClass) {
		_declaringClass = declaringClass;
	}

	/** Reads the (unlocalized) value of the attribute from the object. */
	public Object getValue(MDFObject object) {
		return object.mdfGetValue(getName());
	}

	/** Writes the (unlocalized) value of the attribute on the object. */
	public void setValue(MDFObject object, Object value) {
		object.mdfSetValue(getName(), value);
	}
}
