/*
 * Holds a model object with one of its relations, both fixed at construction and only read back.
 */
package vellavex.mdf.util;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * An object and one of its relations.
 */
public class MDFObjectRelation {

	private final MDFObject _mdfObject;
	private final MDFRelationInfo _relationInfo;

	public MDFObjectRelation(MDFObject mdfObject, MDFRelationInfo relationInfo) {
		_mdfObject = mdfObject;
		_relationInfo = relationInfo;
	}

	public MDFObject getMDFObject() {
		return _mdfObject;
	}

	public MDFRelationInfo getRelationInfo() {
		return _relationInfo;
	}

	@Override
	public String toString() {
		// With no relation info the text ends in ".null" rather than failing.
		return _mdfObject + "." + (_relationInfo == null ? null : _relationInfo.getName());
	}
}
