package vellavex.core.mm.container;

/** An object status flag of an artifact changed. */
public class MDFObjectFlagChange<T> extends AbstractMDFModelChange<T> {

	/**
	 * One flag per change; the two booleans give its state before and after.
	 */
	public int _flag;
	public boolean _oldValue;
	public boolean _newValue;

	@Override
	public void accept(T callID, IModelChangeVisitor<T> visitor) {
		visitor.handleObjectFlagChange(callID, this);
	}
}
