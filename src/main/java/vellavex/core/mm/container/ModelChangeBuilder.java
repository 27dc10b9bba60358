/*
 * Builds relation change records by filling the fields of MDFRelationChange directly. Every
 * builder starts from createWithSourceUuid, which stores the source's time-slice reference object
 * and its UUID. The remove and insert builders then set one side of old/new opposite, both object
 * and UUID, and null the other, plus the position and the intermediate flag.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class ModelChangeBuilder {
	
	/**
	 * Builds a {@link MDFRelationChange} with the given uuid of the source
	 * object.
	 * 
	 * @param source
	 * @param relationInfo
	 * @return An instance of {@link MDFRelationChange}
	 */
	public static <T> MDFRelationChange<T> createWithSourceUuid(MDFObject source,
			MDFRelationInfo relationInfo) {
		// The change holds the reference object, while the UUID comes from the object passed in.
		MDFRelationChange<T> change = new MDFRelationChange<T>(MDFObjectImpl.getReferenceObjectForTimeSlice(source), relationInfo);
		change._uuid = source.getUUID();
		return change;
	}
	
	public static MDFRelationChange<Object> buildRelationChangeRemoveAt(
			MDFObject source, MDFRelationInfo relationInfo,
			MDFObject removedObject, int position, boolean intermediateEvent) {
		// Like the insert variant, the change created here stores the source's UUID.
		MDFRelationChange<Object> relationChange =
				ModelChangeBuilder.createWithSourceUuid(source, relationInfo);
		relationChange._oldOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(removedObject);
		relationChange._oldOppositeUUID = removedObject.getUUID();
		// The new side is nulled explicitly so the change reads as a pure removal.
		relationChange._newOpposite = null;
		relationChange._newOppositeUUID = null;
		relationChange._position = position;
		relationChange._intermediate = intermediateEvent;
		return relationChange;
	}
	
	public static MDFRelationChange<Object> buildRelationChangeInsertAt(
			MDFObject source, MDFRelationInfo relationInfo,
			MDFObject newObject, int position, boolean intermediateEvent) {
		MDFRelationChange<Object> relationChange =
				ModelChangeBuilder.createWithSourceUuid(source, relationInfo);
		relationChange._oldOpposite = null;
		relationChange._oldOppositeUUID = null;
		relationChange._newOpposite = MDFObjectImpl.getReferenceObjectForTimeSlice(newObject);
		relationChange._newOppositeUUID = newObject.getUUID();
		relationChange._position = position;
		relationChange._intermediate = intermediateEvent;
		return relationChange;
	}
	

	public static <T> MDFRelationChange<T> createForLegacyCode(MDFObject source,
			String oppositeRoleName) {
		// The info found under oppositeRoleName on the source's class is turned into its opposite,
		// so the change describes the relation from the source's side.
		@SuppressWarnings("rawtypes")
		MDFRelationInfo relationInfo = source.mdfGetClass()
						.mdfGetRelationInfo(oppositeRoleName)
						.getOppositeRelationInfo();
		return createWithSourceUuid(source, relationInfo);
	}

}
