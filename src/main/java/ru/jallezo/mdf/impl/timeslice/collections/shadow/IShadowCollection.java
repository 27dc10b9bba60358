package ru.jallezo.mdf.impl.timeslice.collections.shadow;

/**
 * Der Schatten einer Sammlung in einer schreibenden Modell-Sequenz; {@link #commit()} uebertraegt
 * die Aenderungen in die eigentliche Sammlung.
 */
public interface IShadowCollection {

	/**
	 * Called once at the end; afterwards the shadow reports itself as invalid on access.
	 */
	void commit();
}
