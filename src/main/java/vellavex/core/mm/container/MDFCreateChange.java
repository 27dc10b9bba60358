/*
 * Reports a newly created artifact to the visitor's creation handler.
 */
package vellavex.core.mm.container;

/** An artifact was created. */
public class MDFCreateChange<T> extends AbstractMDFModelChange<T> {

	@Override
	public void accept(T callID, IModelChangeVisitor<T> visitor) {
		visitor.handleCreate(callID, this);
	}
}
