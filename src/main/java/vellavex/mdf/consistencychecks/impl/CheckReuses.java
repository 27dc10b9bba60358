package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFRichText;

import vi.mdf.nodsl.modeling.util.container.MContainerUtil;

@Component
@Keep 
@KeepPublicProtectedClassMembers 
public class CheckReuses implements IModelConsistencyCheck {
	private Map<MDFObject, Set<MDFObject>> _reusesCache = new HashMap<>();
	
	@Override
	public ConsistencyCheckTypeEnum getType() {
		return ConsistencyCheckTypeEnum.MODEL;
	}

	@Override
	public int getRequiredFlags() {
		return 0;
	}

	@Override
	@SneakyThrows
	public IStatus checkConsistency(MDFOutermostPackage outermostToCheck) {
		if (!outermostToCheck.hasReusableContainerSupport()) {
			//nothing to check, so return OK
			return new ConsistencyCheckStatus(Messages.getString("CheckReuses.name")); //$NON-NLS-1$
		}
		try(MDFAutoCloseable ac1 = ((MDFOutermostPackageImpl)outermostToCheck).execWithAuthorityManagementDisabled();
			MDFAutoCloseable ac2 = ((MDFOutermostPackageImpl)outermostToCheck).execWithDynamicLoadDisabled();) {
			List<ConsistencyCheckStatus> errors = checkOutermost(outermostToCheck);
			if(errors.size() == 0) {
				return new ConsistencyCheckStatus(Messages.getString("CheckReuses.name")); //$NON-NLS-1$
			} else if(errors.size() == 1) {
				return errors.get(0);
			} else {
				MultiStatus result = new MultiStatus("vellavex.mdf",  //$NON-NLS-1$
				IStatus.ERROR, 
				errors.toArray(new ConsistencyCheckStatus[errors.size()]), 
				Messages.getString("CheckReuses.msg.failed"), //$NON-NLS-1$
				null);
				return result;
			}
		} finally {
			// The cache is rebuilt after every run, whether it ends normally or by an exception,
			// so reuse sets from one model never leak into the check of the next model.
			_reusesCache = new HashMap<>();
		}
	}

	/**
	 * Checks the given outermost
	 * @param outermost
	 * @return
	 */
	private List<ConsistencyCheckStatus> checkOutermost(MDFOutermostPackage outermost) {
		List<ConsistencyCheckStatus> detectedErrors = new ArrayList<>();
 		Set<String> uuidsAlreadyProcessed = new HashSet<>();

		//check each unprocessed object of the outermost package
		for(Entry<String, MDFObject> entry : outermost.getUUID2MDFObject().entrySet() ) {
			//Check if this object was already processed
			//   (bcs. we process all objects linked by reuse relation in one step, see markup below)
			if(!uuidsAlreadyProcessed.contains(entry.getKey())) {
				uuidsAlreadyProcessed.add(entry.getKey());
				try {
					//Iterate over all objects linked with current object (by reuse relation)
					for(MDFObject reuse : getReUsesOfObject(entry.getValue()) ) {
						// The reuse set contains the object itself, and comparing an object with
						// itself would only waste work.
						if(reuse == entry.getValue()) {
							continue;
						}
						// Every object of the reuse group is marked as processed here. Each group
						// is then compared once, against the first object reached, instead of once
						// per member.
						uuidsAlreadyProcessed.add(reuse.getUUID());
						compareReuse(entry.getValue(), reuse, detectedErrors);
					}
				} catch(ClassCastException e) {
					ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckReuses.name")); //$NON-NLS-1$
					error.setSeverity(IStatus.ERROR);
					String uuid = entry.getValue().getUUID();
					error.setDescription(Messages.getString("CheckReuses.differentType", //$NON-NLS-1$
																		ComposedUUIDParser.extractObjectUUID(uuid)));
					error.setUuidOfAffectedArtifact(uuid);
					detectedErrors.add(error);
				}
			}
		}

		return detectedErrors;
	}
	
	/**
	 * Checks the given connected-reuse (i.e. object 1 is reuse of Object 2 or vice versa)
	 * @param obj1
	 * @param obj2
	 * @param detectedErrors
	 */
	private void compareReuse(MDFObject obj1, MDFObject obj2, List<ConsistencyCheckStatus> detectedErrors) {
	//Compare version attributes
		compareVersionAttributes(obj1, obj2, detectedErrors);
		
	//init object-sets for composite children of obj1 and obj2
		Set<MDFObject> childrenOfObj1 = obj1.mdfGetElementContents();
		Set<MDFObject> childrenOfObj2 = obj2.mdfGetElementContents();
		
	//Compare all composite children of obj1 and obj2
		compareCompositeChildren(obj1, obj2, childrenOfObj1, childrenOfObj2, detectedErrors);
		compareCompositeChildren(obj2, obj1, childrenOfObj2, childrenOfObj1, detectedErrors);

	//get roots of maximal expanded reuse-trees
		Pair<MDFObject, MDFObject> rootsOfReuseTree = getRootsOfReuseTree(obj1, obj2);
		
		//Compare all inner relations and typeOf relations
		compareInnerRelationsAndTypeOfs(obj1, obj2, rootsOfReuseTree.getValue1(), rootsOfReuseTree.getValue2(), detectedErrors);
		// This is also symmetric, with the tree roots swapped to match the swapped objects.
		compareInnerRelationsAndTypeOfs(obj2, obj1, rootsOfReuseTree.getValue2(), rootsOfReuseTree.getValue1(), detectedErrors);
	}

	
	/**
	 * Compares all version attributes with reuses of the given object
	 * @param obj1
	 * @param obj2
	 * @param detectedErrors
	 */
	@SuppressWarnings("unused")
	private void compareVersionAttributes(MDFObject obj1, MDFObject obj2, List<ConsistencyCheckStatus> detectedErrors) {
		IMDFModelBridge<?,?,?> bridge = obj1.mdfGetOutermostPackage().getBridge();
		
		Map<String, String> attributes = new HashMap<>();
		Set<String> wrongAttributes = new HashSet<>();


		obj1.mdfGetAttributes(attributes);
		for(Entry<String, String> entry : attributes.entrySet()) {
			
			String attributeName = bridge.extractMethodName(entry.getKey());
			
			// Only attributes that obj1 carries are examined. An attribute set on obj2 alone is
			// caught only by the reverse call with the arguments swapped.
			if(isContextAttribute(obj1, attributeName)) {
				//context-dependent attributes of obj1 may differ from the corresponding attributes of the reuse obj2
				continue;
			}
			
			Class<?> attributeType = obj2.mdfGetFeatureType(attributeName);
			Object oldReuseValue = obj2.mdfGetValue(attributeName);
			
			if(oldReuseValue instanceof MDFRichText) {
				Object newReuseValue = obj1.mdfGetValue(attributeName);
				if(!ObjectUtils.equalsSafely(oldReuseValue, newReuseValue)) {
					String msg = Messages.getString("CheckReuses.msg.wrongAttributeValue", attributeName);
					wrongAttributes.add(msg);
				}
			} else if(!ObjectUtils.equalsSafely(entry.getValue(), MDFObjectUtil.getStringValue(oldReuseValue))) {
				//workaround to detect 'NULL-entries'
				if(attributeType.isAssignableFrom(String.class)) {
					if(!ObjectUtils.equalsWithDefaultValue(entry.getValue(), MDFObjectUtil.getStringValue(oldReuseValue), "")) { //$NON-NLS-1$
						String msg = Messages.getString("CheckReuses.msg.wrongAttributeValue", attributeName);
						wrongAttributes.add(msg);
					}
				} else {
					String msg = Messages.getString("CheckReuses.msg.wrongAttributeValue", attributeName);
					wrongAttributes.add(msg);
				} 
			}
		}
		
		if(wrongAttributes.size() > 0) {
			ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckReuses.name")); //$NON-NLS-1$
			error.setSeverity(IStatus.ERROR);
			error.setDescription(Messages.getString("CheckReuses.msg.failedVersionAttributes")); //$NON-NLS-1$
			
			error.setUuidOfAffectedArtifact(obj1.getUUID());
			for(String msg : wrongAttributes) {
				error.addRelatedArtifacts(obj2.getUUID(), msg);
			}
			detectedErrors.add(error);
		}
	}


	/**
	 * All objects linked by reuse share one set instance, and every member is stored as a key for
	 * it. A lookup for any member after the first therefore hits the cache. The returned set
	 * includes the queried object itself, so callers must skip it.
	 */
	private Set<MDFObject> getReUsesOfObject(MDFObject object) {
		Set<MDFObject> reUsesOfObject = _reusesCache.get(object);
		if (reUsesOfObject == null) {
			reUsesOfObject = MDFObjectUtil.getReUsesOfObject(object, true);
			for (MDFObject mdfObject : reUsesOfObject) {
				_reusesCache.put(mdfObject, reUsesOfObject);
			}
		}
		return reUsesOfObject;
	}

	/**
	 * Checks all composite children obj1
	 * @param obj1
	 * @param obj2
	 * @param childrenOfObj1
	 * @param childrenObObj2
	 * @param detectedErrors
	 */
	@SuppressWarnings("unused")
	private void compareCompositeChildren(MDFObject obj1, MDFObject obj2, Set<MDFObject> childrenOfObj1, Set<MDFObject> childrenObObj2, List<ConsistencyCheckStatus> detectedErrors) {
		Set<Pair<String, String>> wrongRelations = new HashSet<>();
		
		for(MDFObject newReuseChild : childrenOfObj1) {
			
			if(isRelationToParentContextSensitive(newReuseChild)) {
				//context-dependent composite-relations may be different and thus can be ignored
				continue;			
			}

			String compositeRelationName = null;
			boolean found = false;
			//Check if reuse(obj2) is contained by obj2 together with all locally-reused sequences
			Set<MDFObject> reUsesOfObject = getReUsesOfObject(newReuseChild);
			for (MDFObject childObje2 : childrenObObj2) {
				if(reUsesOfObject.contains(childObje2)) {
					// A container-root child matches only if it belongs to the same local reuse
					// sequence as the child of obj1. A member of another sequence is skipped, and
					// the search goes on.
					if(childObje2.mdfIsMDFContainerRoot()) {
						//Check if this locally-reused sequence of version2 was reused 
						//  by the corresponding sequence of version1
						if(newReuseChild.mdfGetMDFContainer().mdfGetLocalReuseSequence() != childObje2.mdfGetMDFContainer().mdfGetLocalReuseSequence()) {
							continue;
						}
					}
					
					//composite-relation of current reuse was found in obj2
					
					String compositeRelationNameOfChild2 = getOppositeRoleName(childObje2);
					
					compositeRelationName = getOppositeRoleName(newReuseChild);
					// The first reuse found decides the result. If the composite role names
					// differ, the child counts as missing even if a later candidate would match.
					found = compositeRelationName.equals(compositeRelationNameOfChild2);
					break;
				}
			}
			
			if(!found) {
				compositeRelationName = getOppositeRoleName(newReuseChild);

				String msg = Messages.getString("CheckReuses.msg.missingCompositeRelation", //$NON-NLS-1$
						compositeRelationName, newReuseChild.getUUID());
				wrongRelations.add(new Pair<String, String>(msg, newReuseChild.getUUID() ));
			}
		}
		
		
		if(wrongRelations.size() > 0) {
			ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckReuses.name")); //$NON-NLS-1$
			error.setSeverity(IStatus.ERROR);
			error.setDescription(Messages.getString("CheckReuses.msg.failedCompositeChildren")); //$NON-NLS-1$
			
			error.setUuidOfAffectedArtifact(obj1.getUUID());
			for(Pair<String, String> msg : wrongRelations) {
				error.addRelatedArtifacts(obj2.getUUID(), msg.getValue1(), msg.getValue2());
			}
			
			detectedErrors.add(error);
		}
	}
	
	/**
	 * Checks all inner-relations from obj1 and all typeOf-relations of obj1
	 * @param obj1
	 * @param obj2
	 * @param reuseRootOfObj1
	 * @param reuseRootOfObj2
	 * @param detectedErrors
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private void compareInnerRelationsAndTypeOfs(MDFObject obj1, MDFObject obj2, MDFObject reuseRootOfObj1, MDFObject reuseRootOfObj2, List<ConsistencyCheckStatus> detectedErrors) {
		MDFClass mdfClass = obj1.mdfGetClass();
		IMDFModelBridge<Object, Object, Object> bridge = obj1.mdfGetOutermostPackage().getBridge();
		
		Map<String, Object> referencesOfObj1 = new HashMap<String, Object>();
		obj1.mdfGetReferences(referencesOfObj1);
		Map<String, Object> referencesOfObj2 = new HashMap<String, Object>();
		obj2.mdfGetReferences(referencesOfObj2);
		
		Set<Pair<String, String>> wrongRelations = new HashSet<>();
		
		Iterator<?> iterator;
		
		nextReference:
		for(Entry<String, Object> entry : referencesOfObj1.entrySet()) {
			String relationName = entry.getKey();
			String shortRelationName = bridge.extractMethodName(relationName);
			
			MDFRelationInfo relationInfo = mdfClass.mdfGetRelationInfo(shortRelationName);
			
			// Composite relations are skipped here because compareCompositeChildren already covers
			// them.
			if(relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite()) {
				//composite-relations were already checked
				continue;
			}

			boolean typeOf = relationInfo.isToTargetIsTypeOf();
			
			if(entry.getValue() instanceof MDFObject) {
				MDFObject newTarget = (MDFObject)entry.getValue();
				MDFObject newNearestCommonParent = MDFObjectUtil.findNearestCommonParent(obj1, newTarget);
				// If the target does not share a reused common parent with obj1, the relation
				// points outside the reuse tree. Only typeOf relations are compared then: the
				// reuse must point to the same target or to a reuse of it.
				if(newNearestCommonParent == null || !MDFObjectUtil.isReUsed(newNearestCommonParent)) {
					//no reuse
					if(typeOf) {
						MDFObject reusedTarget = (MDFObject)referencesOfObj2.get(relationName);
						if (reusedTarget != null && (reusedTarget == entry.getValue() || MDFObjectUtil.isReuse(reusedTarget, (MDFObject)entry.getValue()))) {
							//matching typeOf-relation detected
							continue;
						}
						
						String msg = Messages.getString("CheckReuses.msg.missingTypeOfRelation", shortRelationName, ((MDFObject)entry.getValue()).getUUID()); //$NON-NLS-1$
						wrongRelations.add(new Pair<String, String>(msg, ((MDFObject)entry.getValue()).getUUID()));
					}
					continue;
				}
				
				// This check comes after the typeOf branch, so a context-sensitive obj1 still has
				// its external typeOf relations compared.
				if(isRelationToParentContextSensitive(obj1)) {
					//context-dependent composite-relation of obj1, nothing to compare
					continue;
				}
				
				MDFObject reusedTarget = (MDFObject)referencesOfObj2.get(relationName);
				// The counterpart target is searched for under each reuse of the common parent
				// that contains obj2. The first candidate whose reuse path matches decides between
				// match and error.
				for(MDFObject oldNearestCommonParent : getReUsesOfObject(newNearestCommonParent)) {
					if(oldNearestCommonParent == newNearestCommonParent) {
						continue;
					}

					//check reusePaths
					if(!MDFObjectUtil.isParent(oldNearestCommonParent, obj2)) {
						continue;
					}
					for(MDFObject reuseOfNewTarget : getReUsesOfObject(newTarget)) {
						if(reuseOfNewTarget == newTarget) {
							continue;
						}
						// A candidate counts only if it lies under the same reused parent as obj2,
						// and if its containment path mirrors the path from obj1 to newTarget.
						if(!MDFObjectUtil.isParent(oldNearestCommonParent, reuseOfNewTarget)) {
							continue;
						}
						if(!MContainerUtil.hasSameReusePath(obj1, obj2, newTarget, reuseOfNewTarget, newNearestCommonParent.mdfGetMDFContainer().mdfGetContainerType())) {
							continue;
						}
						if(	(reusedTarget != null && reusedTarget.equals(reuseOfNewTarget)) ||
							isRelationToParentContextSensitive(newTarget)) {
							continue nextReference;
						} else {
							//no matching relation found
							String msg = Messages.getString("CheckReuses.msg.missingTypedRelation", shortRelationName, ((MDFObject)entry.getValue()).getUUID()); //$NON-NLS-1$
							wrongRelations.add(new Pair<String, String>(msg, ((MDFObject)entry.getValue()).getUUID()));
							continue nextReference;
						}
					}
				}
			} else if(entry.getValue() instanceof MDFListImpl) {
				iterator = ((MDFListImpl)entry.getValue()).iterator();
				boolean isOrdered = relationInfo.isToTargetOrderRelevant();
				
				// Positions are given only to MDFObject entries, so the indices stay dense. For
				// example, targets A, B, C map to 0, 1, 2.
				Collection<?> correspondingTargets = (MDFListImpl)referencesOfObj2.get(relationName);
				Map<String, Integer> correspondingTargetsUUIDsAndPos = new HashMap<>();
				int index = 0;
				for(Object obj : correspondingTargets) {
					if(obj instanceof MDFObject) {
						correspondingTargetsUUIDsAndPos.put(((MDFObject)obj).getUUID(), index++);
					}
				}
				
				// -1 lets the first matched target pass the order check at any position.
				int lastPos = -1;
				
				nextTarget:
				while(iterator.hasNext()) {
					MDFObject newTarget = (MDFObject)iterator.next();
					MDFObject newNearestCommonParent = MDFObjectUtil.findNearestCommonParent(obj1, newTarget);
					// List targets outside a reused common parent are skipped completely. No
					// typeOf comparison is made for list-valued relations.
					if(newNearestCommonParent == null || !MDFObjectUtil.isReUsed(newNearestCommonParent)) {
						//no reuse
						continue;
					}

					for(MDFObject oldNearestCommonParent : getReUsesOfObject(newNearestCommonParent)) {
						if(oldNearestCommonParent == newNearestCommonParent) {
							continue;
						}

						//check reusePaths
						if(!MDFObjectUtil.isParent(oldNearestCommonParent, obj2)) {
							continue;
						}
						for(MDFObject reuseOfNewTarget : getReUsesOfObject(newTarget)) {
							if(reuseOfNewTarget == newTarget) {
								continue;
							}
							if(!MDFObjectUtil.isParent(oldNearestCommonParent, reuseOfNewTarget)) {
								continue;
							}

							if(!MContainerUtil.hasSameReusePath(obj1, obj2, newTarget, reuseOfNewTarget, newNearestCommonParent.mdfGetMDFContainer().mdfGetContainerType())) {
								continue;
							}
							Integer pos = correspondingTargetsUUIDsAndPos.get(reuseOfNewTarget.getUUID());
							if(pos != null) {
								if(isOrdered) {
									//check order
									if(lastPos > pos) {
										//wrong order
										String msg = Messages.getString("CheckReuses.msg.wrongRelationOrder", shortRelationName, reuseOfNewTarget.getUUID()); //$NON-NLS-1$
										wrongRelations.add(new Pair<String, String>(msg, reuseOfNewTarget.getUUID()));
									}
									lastPos = pos;
								}
							} else {
								//matching relation was not found
								if(!isRelationToParentContextSensitive(newTarget)) {
									String msg = Messages.getString("CheckReuses.msg.missingRelations", shortRelationName); //$NON-NLS-1$
									// There is no UUID for a related artifact here, and because
									// the set removes duplicates, each relation name is reported
									// once.
									wrongRelations.add(new Pair<String, String>(msg, null));
								}
							}
							
							// Only the first path-matching reuse of each target is considered. The
							// loop then moves on to the next list element.
							continue nextTarget;
						}
					}
				}
			}
		}
		
		if(wrongRelations.size() > 0) {
			ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckReuses.name")); //$NON-NLS-1$
			error.setSeverity(IStatus.ERROR);
			error.setDescription(Messages.getString("CheckReuses.msg.failedRelations")); //$NON-NLS-1$
			
			error.setUuidOfAffectedArtifact(obj1.getUUID());
			for(Pair<String, String> msg : wrongRelations) {
				error.addRelatedArtifacts(obj2.getUUID(), msg.getValue1(), msg.getValue2());
			}
			
			detectedErrors.add(error);
		}
	}

	private boolean isContextAttribute(MDFObject mdfObject, String attributeName) {
		AttributeKind attributeKind = mdfObject.mdfGetAttributeKind(attributeName);
		boolean isContextAttribute = attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE ||
									attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE;
		
		return isContextAttribute;
	}
	
	/**
	 * Checks if the relation between the given compositeChild and it's parent is marked as "context-sensitive"
	 * @param compositeChild
	 * @return
	 */
	private boolean isRelationToParentContextSensitive(MDFObject compositeChild) {
		String compositeRelationName = getOppositeRoleName(compositeChild);
		
		// The context-sensitive names are stored on the parent. The child's composite role name is
		// looked up there.
		return compositeChild.refImmediateComposite().mdfGetContextSensitiveRelationNames().contains(compositeRelationName); 
	}

	/**
	 * Try's to find the roots of the maximal expanded reuse-tree of the given objects without extending the length of the path
	 * 
	 * The property w.r.t. pattern matching we want to keep is:
	 *   a path from root1 to N is a reuse-path of the path from root2 to N
	 *   
	 * @param obj1
	 * @param obj2
	 * @return
	 */
	private Pair<MDFObject, MDFObject> getRootsOfReuseTree(MDFObject obj1, MDFObject obj2) {
	//search for nearest root, such that 
	//   	1. obj1 is a reuse of obj2 and
	//      2. there is no common parent of obj1 and obj2 
		MDFObject current1 = obj1;
		MDFObject current2 = obj2;
		while(current1 != null && current2 != null) {
			// This tests obj1 and obj2 rather than current1 and current2, so it gives the same
			// result on every pass. Only the parent checks below can move the walk upward.
			if(!MDFObjectUtil.isReUsed(obj1) || !MDFObjectUtil.isReUsed(obj2)) {
				return new Pair<MDFObject, MDFObject>(current1, current2);
			} else {
				MDFObject parent1 = current1.refImmediateComposite();
				MDFObject parent2 = current2.refImmediateComposite();
				
				Set<MDFObject> reusedOfParent1 = getReUsesOfObject(parent1);
				if(reusedOfParent1.contains(parent2)) {
					// A shared parent means both paths already meet below any separate reuse root.
					// Going higher would lengthen the path without adding reuse context.
					if(parent1 == parent2) {
						//parent1 and parent2 cannot be the corresponding roots
						return new Pair<MDFObject, MDFObject>(current1, current2);
					} else {
						current1 = parent1;
						current2 = parent2;
					}
				} else {
					return new Pair<MDFObject, MDFObject>(current1, current2);
				}
			}
		}
		
		// This is reached only when a parent step yields null, that is, when the walk passes the
		// top of the containment tree.
		return new Pair<MDFObject, MDFObject>(null, null);
	}

	private String getOppositeRoleName(MDFObject compositeChild) {
		return compositeChild.mdfGetImmediateCompositeAttribute();
	}

}
