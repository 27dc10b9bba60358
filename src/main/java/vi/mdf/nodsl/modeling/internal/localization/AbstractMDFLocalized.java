package vi.mdf.nodsl.modeling.internal.localization;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;

/**
 * Unmodifiable localized value: a map from locale to value. {@link #plus(Locale, Object)} and
 * {@link #without(Locale)} give a new value of the same kind.
 */
public abstract class AbstractMDFLocalized<T> implements IMDFLocalized<T>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<Locale, T> _values;

	protected AbstractMDFLocalized(Map<Locale, ? extends T> values)
	{
		// Copied so that later changes to the caller's map do not show through; the LinkedHashMap
		// keeps the caller's locale order.
		_values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	/** A value of the same kind with these values. */
	protected abstract AbstractMDFLocalized<T> newInstance(Map<Locale, T> values);

	@Override
	public T getValue(Locale locale)
	{
		return _values.get(locale);
	}

	@Override
	public Collection<Locale> containedLocales()
	{
		// An unmodifiable view, in insertion order.
		return _values.keySet();
	}

	/** All values by locale (unmodifiable). */
	protected Map<Locale, T> getValues()
	{
		return _values;
	}

	/** This value with value set for locale. */
	public AbstractMDFLocalized<T> plus(Locale locale, T value)
	{
		// A fresh copy, as _values is unmodifiable; an existing locale keeps its position and gets
		// the new value.
		Map<Locale, T> values = new LinkedHashMap<>(_values);
		values.put(locale, value);
		return newInstance(values);
	}

	/** This value without the value for locale. */
	public AbstractMDFLocalized<T> without(Locale locale)
	{
		Map<Locale, T> values = new LinkedHashMap<>(_values);
		// Removing an absent locale still gives a new instance equal to this one.
		values.remove(locale);
		return newInstance(values);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Exact class match, so a localized string never equals a localized SVN string with the
		// same texts.
		return obj != null && obj.getClass() == getClass() && _values.equals(((AbstractMDFLocalized<?>) obj)._values);
	}

	@Override
	public int hashCode()
	{
		return _values.hashCode();
	}

	@Override
	public String toString()
	{
		return _values.toString();
	}
}
