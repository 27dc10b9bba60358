/*
 * Holds two related values that stay changeable through setters; equality and hash code compare
 * both values, with nulls allowed.
 */
package vellavex.utilities;

import java.util.Objects;

/**
 * Zwei zusammengehoerige Werte.
 */
public class Pair<V1, V2> {

	private V1 _value1;
	private V2 _value2;

	public Pair(V1 value1, V2 value2) {
		_value1 = value1;
		_value2 = value2;
	}

	public V1 getValue1() {
		return _value1;
	}

	public V2 getValue2() {
		return _value2;
	}

	public void setValue1(V1 value1) {
		_value1 = value1;
	}

	public void setValue2(V2 value2) {
		_value2 = value2;
	}

	/**
	 * Because the hash follows the current values, changing a pair kept in a hash set or as a map
	 * key leaves it unfindable.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(_value1, _value2);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(_value1, other._value1) && Objects.equals(_value2, other._value2);
	}

	@Override
	public String toString() {
		return "(" + _value1 + ", " + _value2 + ")";
	}
}
