package vellavex.core.mm.container;

/** A context UUID was mapped onto another one. */
public class MDFContextMappingChange<T> extends AbstractMDFModelChange<T> {

	/**
	 * The UUID being replaced; _mappedContextUuid is the one it now maps onto.
	 */
	public String _originalContextUuid;
	public String _mappedContextUuid;

	@Override
	public void accept(T callID, IModelChangeVisitor<T> visitor) {
		visitor.handeContextMapping(callID, this);
	}
}
