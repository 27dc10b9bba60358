/*
 * Reports a deleted artifact to the visitor's deletion handler.
 */
package vellavex.core.mm.container;

/** An artifact was deleted. */
public class MDFDeleteChange<T> extends AbstractMDFModelChange<T> {

	@Override
	public void accept(T callID, IModelChangeVisitor<T> visitor) {
		visitor.handleDelete(callID, this);
	}
}
