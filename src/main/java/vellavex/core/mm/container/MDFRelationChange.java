package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * A link of a relation changed: the old opposite was removed and/or the new opposite added at
 * the position (-1 if the relation is not ordered).
 */
public class MDFRelationChange<T> extends AbstractMDFModelChange<T> {

	public MDFRelationInfo _relationInfo;
	public String _sourceRoleName;
	public String _oppositeRoleName;
	public MDFObject _oldOpposite;
	public String _oldOppositeUUID;
	public MDFObject _newOpposite;
	public String _newOppositeUUID;
	/**
	 * -1 marks an unordered relation; only ordered relations get a real index.
	 */
	public int _position = -1;
	/** An intermediate change, only reported to visitors that ask for intermediate events. */
	public boolean _intermediate;

	/**
	 * Leaves the relation info and role names null.
	 */
	public MDFRelationChange() {
	}

	/**
	 * relationInfo must not be null. No UUID is set here, so _uuid stays null unless the caller
	 * assigns it.
	 */
	public MDFRelationChange(MDFObject source, MDFRelationInfo relationInfo) {
		_source = source;
		_relationInfo = relationInfo;
		_sourceRoleName = relationInfo.getName();
		_oppositeRoleName = relationInfo.getOppositeRoleName();
	}

	@Override
	public void accept(T callID, IModelChangeVisitor<T> visitor) {
		visitor.handleRelationChange(callID, this);
	}
}
