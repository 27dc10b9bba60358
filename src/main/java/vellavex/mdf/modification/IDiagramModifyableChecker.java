package vellavex.mdf.modification;

import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Service that restricts the modifiable states of objects shown in a diagram.
 */
public interface IDiagramModifyableChecker
{
	/**
	 * Returning ModifiableState.EDITABLE_NOTHING vetoes editing. ModifiableUtils discards any
	 * other result and asks the model checker instead.
	 */
	Set<ModifiableState> getModifiableState(MDFObject object);
}
