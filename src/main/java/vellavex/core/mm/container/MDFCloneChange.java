package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/** An artifact was cloned; the source is the original. */
public class MDFCloneChange extends AbstractMDFModelChange<Object> {

	public MDFObject _clone;

	/**
	 * source must not be null; _uuid comes from the original, not the clone.
	 */
	public MDFCloneChange(MDFObject source, MDFObject clone) {
		_source = source;
		_uuid = source.getUUID();
		_clone = clone;
	}

	@Override
	public void accept(Object callID, IModelChangeVisitor<Object> visitor) {
		visitor.handleClone(callID, this);
	}
}
