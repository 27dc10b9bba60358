package vellavex.core.mm.container;

/** The model was switched to another branch. */
public class MDFBranchChange<T> extends AbstractMDFModelChange<T> {

	public String _branchName;
	public String _branchUUID;

	/**
	 * The visitor picks its branch handler by this change's type.
	 */
	@Override
	public void accept(T callID, IModelChangeVisitor<T> visitor) {
		visitor.handleBranch(callID, this);
	}
}
