package vellavex.core.mm.container;

/** An artifact moved from one container into another. */
public class MDFContainerChange<T> extends AbstractMDFModelChange<T> {

	/**
	 * Container the artifact left; _newContainer holds the one it moved into.
	 */
	public MContainer<?> _oldContainer;
	public MContainer<?> _newContainer;

	@Override
	public void accept(T callID, IModelChangeVisitor<T> visitor) {
		visitor.handleContainerChange(callID, this);
	}
}
