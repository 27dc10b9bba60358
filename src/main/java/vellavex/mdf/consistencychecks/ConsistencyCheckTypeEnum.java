package vellavex.mdf.consistencychecks;

/**
 * Art einer Konsistenzpruefung; Pruefungen einer Art koennen beim Pruefen ausgelassen werden.
 */
public enum ConsistencyCheckTypeEnum {
	/** Checks of the model content (reuses, check-in states, uuids, reuse units). */
	MODEL,
	/** Checks of the structure (structured sync). */
	STRUCTURE
}
