package almeRel;

import vellavex.log.Log;
import vellavex.mdf.IArtifactCloneCallback;
import vellavex.mdf.ICloneEnvironment;
import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.ICloneEnvironmentCallback;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Class providing functionality to clone an artifact to be inserted into the OutermostPkg
 * 
 * 
 * 
 */
public class ArtifactCloner
{
	/**
	 * Clone for object to add to
	 * 
	 * @param firstRootToClone the root to be cloned
	 * @param targetOutermostPackage target outermost
	 * @return clone without children
	 */
	private static MDFObject cloneOutsideOutermost(final MDFObject firstRootToClone, final MDFOutermostPackage targetOutermostPackage)
	{
		// Cloning into the source's own outermost package is rejected, here and in every public
		// clone entry point.
		MDFOutermostPackage srcOutermost = firstRootToClone.mdfGetOutermostPackage();
		if (srcOutermost.equals(targetOutermostPackage))
		{
			throw new MDFRuntimeException("target outermost is the same as the source objects outermost");
		}

		CloneEnvironment cloneEnv = createCloneEnvironment(targetOutermostPackage, null, null, false);
		// Only the single object is copied; children are attached later by the caller chain.
		cloneEnv._withChildren = false;
		return ((MDFObjectImpl) firstRootToClone).mdfClone(cloneEnv).getClone();
	}

	/**
	 * Beginning from basePartOfNewArtifact clone composite upwards until composite is root or reached target outermost
	 * 
	 * @param basePartOfNewArtifact base of new artifact
	 * @param targetOutermostPackage artifacts destination outermost package
	 * @param compositeMap clone-original map to be filled
	 * @return return the last created composite clone
	 */
	public static MDFObject cloneCompositeChain(final MDFObject basePartOfNewArtifact, final MDFOutermostPackage targetOutermostPackage,
			final Map<String, String> compositeMap)
	{
		// The map runs clone XMI id to original XMI id, so the original is found through the
		// clone's id.
		String compositeOriginalXmi = compositeMap.get(basePartOfNewArtifact.getXMIID());

		if (compositeOriginalXmi == null)
		{
			Log.errorMessage("No original xmiid from clone could be found!");
			return null;
		}

		// The original is looked up in the target package; this relies on preserved XMI ids
		// matching across packages.
		MDFObject artifactObj = targetOutermostPackage.getElementByXmiId(compositeOriginalXmi);

		if (artifactObj == null)
		{
			Log.errorMessage("No original artifact from clone could be found!");
			return null;
		}

		// If the artifact has no composite, there is nothing to clone above the base part.
		MDFObject originalComposite = artifactObj.refImmediateComposite();
		if (originalComposite == null)
		{
			return basePartOfNewArtifact;
		}

		MDFObject originalSubtreeRoot = artifactObj;
		MDFObject createdParent = basePartOfNewArtifact;

		// Each pass clones one composite level, links the previous clone to it under the original
		// role name, and records the new clone in the map. The climb stops at the top or just
		// below a container root, so the container root itself is never cloned.
		while (true)
		{
			// clone parent composite
			MDFObject createdComposite = cloneOutsideOutermost(originalComposite, basePartOfNewArtifact.mdfGetOutermostPackage());
			// save composite in map
			compositeMap.put(createdComposite.getXMIID(), originalComposite.getXMIID());
			// set created artifact's parent composite path
			String originalCompositeRoleName = originalSubtreeRoot.mdfGetImmediateCompositeRelationInfo().getName();
			// Sets the value on the child clone under the child's own composite role, which links
			// it to its new parent.
			createdParent.mdfSetValue(originalCompositeRoleName, createdComposite);
			createdParent = createdComposite;
			originalSubtreeRoot = originalComposite;
			originalComposite = originalSubtreeRoot.refImmediateComposite();
			if (originalComposite == null)
			{
				// no further composite
				break;
			}
			if (originalComposite.mdfIsMDFContainerRoot())
			{
				// artifact's parent is root
				break;
			}
		}
		return createdParent;
	}

	/**
	 * Wraps cloneArtifactFull without an artifact callback and returns only the clone, dropping
	 * the environment. A non-OK status is passed through.
	 */
	public static IResultStatus<MDFObject> cloneWithEnvironmentCallback(final MDFObject firstRootToClone,
			final MDFOutermostPackage targetOutermostPackage, final ICloneEnvironmentCallback cloneEnvCallback,
			final IProgressMonitor pm)
	{
		// outermost package has to be different
		IResultStatus<Pair<MDFObject, ICloneEnvironment>> statusWithPair = cloneArtifactFull(firstRootToClone,
				targetOutermostPackage, null, cloneEnvCallback, pm);
		if (!statusWithPair.isOK())
		{
			return ResultStatus.createResultStatus(statusWithPair);
		}
		Pair<MDFObject, ICloneEnvironment> result = statusWithPair.getResult();
		return ResultStatus.createOK(result.getValue1());
	}

	/**
	 * Clone artifact and fill callback AND monitor
	 * 
	 * @param firstRootToClone the root to be cloned
	 * @param targetOutermostPackage target outermost
	 * @param cloneCallback callback to customize {@link CloneEnvironment}
	 * @param pm progress monitor
	 * @return clone and environment
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneWithMonitor(final MDFObject firstRootToClone,
			final MDFOutermostPackage targetOutermostPackage, final IArtifactCloneCallback cloneCallback, final IProgressMonitor pm)
	{
		return cloneArtifactFull(firstRootToClone, targetOutermostPackage, cloneCallback, null, pm);
	}

	/**
	 * Clone artifact and fill callback AND monitor
	 * 
	 * @param firstRootToClone the root to be cloned
	 * @param targetOutermostPackage target outermost
	 * @param pm progress monitor
	 * @return clone and environment or a cancel status (if cancel has been pressed)
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifactFull(final MDFObject firstRootToClone,
			final MDFOutermostPackage targetOutermostPackage, final IArtifactCloneCallback cloneCallback,
			final ICloneEnvironmentCallback cloneEnvCallback, final IProgressMonitor pm)
	{
		// Cancellation is checked before cloning and between phases; a cancelled run returns a
		// cancel status, and objects already cloned are not rolled back.
		if (pm.isCanceled())
		{
			return ResultStatus.createCancel(null);
		}
		MDFOutermostPackage srcOutermost = firstRootToClone.mdfGetOutermostPackage();
		if (srcOutermost.equals(targetOutermostPackage))
		{
			throw new MDFRuntimeException("target outermost is the same as the source objects outermost");
		}

		CloneEnvironment cloneEnv = createCloneEnvironment(targetOutermostPackage, cloneCallback, cloneEnvCallback, false);
		MDFObject clone = ((MDFObjectImpl) firstRootToClone).mdfClone(cloneEnv).getClone();
		if (pm.isCanceled())
		{
			return ResultStatus.createCancel(null);
		}

		// first only collect the open association ends
		cloneEnv._onlyFillOpenAssociationSet = true;
		((MDFObjectImpl) firstRootToClone).cloneRelations(cloneEnv);
		cloneEnv._onlyFillOpenAssociationSet = false;

		if (cloneEnv._openAssociationMap != null)
		{
			// Referenced targets are cloned one by one without children and without recording
			// further open ends, so the process does not cascade.
			cloneEnv._withChildren = false;
			cloneEnv._fillOpenAssociationsSet = false;

			Iterator<?> entryIt = cloneEnv._openAssociationMap.entrySet().iterator();
			while (entryIt.hasNext())
			{
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryIt.next();
				MDFObject refObj = (MDFObject) entry.getKey();
				Iterator<?> linkEndsIt = ((Set<?>) entry.getValue()).iterator();
				while (linkEndsIt.hasNext())
				{
					String key = (String) linkEndsIt.next();
					if (pm.isCanceled())
					{
						return ResultStatus.createCancel(null);
					}
					Object refsOrRefsVal = refObj.mdfGetValue(key);

					// A single-valued end holds an MDFObject; a multi-valued end holds a
					// Collection. Any other value is ignored.
					if (refsOrRefsVal instanceof MDFObject)
					{
						// only one element in link end
						MDFObject openLinkObj = cloneEnv.getOriginalToClone().get(refsOrRefsVal);
						// Only targets not already cloned are copied, and each copy gets the
						// original's UUID so references match across packages.
						if (openLinkObj == null)
						{
							MDFObjectImpl closedLinkObj = (MDFObjectImpl) refsOrRefsVal;
							MDFObject newObj = closedLinkObj.mdfClone(cloneEnv).getClone();
							if (newObj != null)
							{
								((MDFObjectImpl) newObj).mdfInternalSetUUID(closedLinkObj.getUUID());
							}
						}
					}
					else if (refsOrRefsVal instanceof Collection)
					{
						// it is a collection
						Iterator<?> refsIt = ((Collection<?>) refsOrRefsVal).iterator();
						while (refsIt.hasNext())
						{
							Object closedRefObj = refsIt.next();
							if (pm.isCanceled())
							{
								return ResultStatus.createCancel(null);
							}
							MDFObject openLinkObj = cloneEnv.getOriginalToClone().get(closedRefObj);
							if (openLinkObj == null)
							{
								MDFObject newObj = ((MDFObjectImpl) closedRefObj).mdfClone(cloneEnv).getClone();
								if (newObj != null)
								{
									((MDFObjectImpl) newObj).mdfInternalSetUUID(((MDFObjectImpl) closedRefObj).getUUID());
								}
							}
						}
					}
				}
			}
		}

		// clone all relations again
		((MDFObjectImpl) firstRootToClone).cloneRelations(cloneEnv);

		// now restore composite relations between the clones
		for (Map.Entry<?, ?> originalToCloneEntry : cloneEnv.getOriginalToClone().entrySet())
		{
			MDFObject originalObject = (MDFObject) originalToCloneEntry.getKey();
			MDFObjectImpl compositeObject = (MDFObjectImpl) cloneEnv.getOriginalToClone().get(originalObject.refImmediateComposite());
			if (compositeObject != null)
			{
				MDFObjectImpl clonedObject = (MDFObjectImpl) originalToCloneEntry.getValue();
				String compositeRelationName = originalObject.mdfGetImmediateCompositeRelationInfo().getName();
				clonedObject.mdfSetValue(compositeRelationName, compositeObject);
			}
		}

		return ResultStatus.createOK(new Pair<MDFObject, ICloneEnvironment>(clone, cloneEnv));
	}

	/**
	 * Clone artifact
	 * 
	 * @param firstRootToClone the root to be cloned
	 * @param targetOutermostPackage target outermost
	 * @param cloneCallback callback to customize {@link CloneEnvironment}
	 * @return clone
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneArtifact(final MDFObject firstRootToClone,
			final MDFOutermostPackage targetOutermostPackage, final IArtifactCloneCallback cloneCallback)
	{
		// Uses a NullProgressMonitor, so this call cannot be cancelled.
		return cloneWithMonitor(firstRootToClone, targetOutermostPackage, cloneCallback, new NullProgressMonitor());
	}

	/**
	 * Clone artifact into another outermost.
	 * 
	 * @param firstRootToClone the root to be cloned
	 * @param targetOutermostPackage target outermost
	 * @param cloneCallback callback to customize {@link CloneEnvironment}
	 * @return clone
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneToForeignOutermost(final MDFObject firstRootToClone,
			final MDFOutermostPackage targetOutermostPackage, final IArtifactCloneCallback cloneCallback)
	{
		return cloneToForeignWithMonitor(firstRootToClone, targetOutermostPackage, cloneCallback, new NullProgressMonitor());
	}

	/**
	 * Clone artifact into another outermost without filling the open association set.
	 * 
	 * @param firstRootToClone the root to be cloned
	 * @param targetOutermostPackage target outermost
	 * @param cloneCallback callback to customize {@link CloneEnvironment}
	 * @return clone
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneToForeignWithMonitor(final MDFObject firstRootToClone,
			final MDFOutermostPackage targetOutermostPackage, final IArtifactCloneCallback cloneCallback, final IProgressMonitor pm)
	{
		return cloneToForeignFull(firstRootToClone, targetOutermostPackage, cloneCallback, null, pm);
	}

	/**
	 * Clone artifact (without filling the open association set) and fill callback AND monitor
	 * 
	 * @param firstRootToClone the root to be cloned
	 * @param targetOutermostPackage target outermost
	 * @param cloneCallback callback to customize {@link CloneEnvironment}
	 * @param cloneEnvCallback clone environment customizer for callback handling
	 * @param pm progress monitor
	 * @return Clone with {@link CloneEnvironment} result
	 */
	public static IResultStatus<Pair<MDFObject, ICloneEnvironment>> cloneToForeignFull(final MDFObject firstRootToClone,
			final MDFOutermostPackage targetOutermostPackage, final IArtifactCloneCallback cloneCallback,
			final ICloneEnvironmentCallback cloneEnvCallback, final IProgressMonitor pm)
	{
		if (pm.isCanceled())
		{
			return ResultStatus.createCancel(null);
		}
		MDFOutermostPackage srcOutermost = firstRootToClone.mdfGetOutermostPackage();
		if (srcOutermost.equals(targetOutermostPackage))
		{
			throw new MDFRuntimeException("target outermost is the same as the source objects outermost");
		}

		// Passing true makes the clone copy relations directly, so there is no open-association
		// pass and no restoring of composites afterwards.
		CloneEnvironment cloneEnv = createCloneEnvironment(targetOutermostPackage, cloneCallback, cloneEnvCallback, true);
		MDFObject clone = ((MDFObjectImpl) firstRootToClone).mdfClone(cloneEnv).getClone();
		if (pm.isCanceled())
		{
			return ResultStatus.createCancel(null);
		}

		return ResultStatus.createOK(new Pair<MDFObject, ICloneEnvironment>(clone, cloneEnv));
	}

	/**
	 * Creates {@link CloneEnvironment} for cloning an artifact
	 * 
	 * Settings:
	 * <ul>
	 * <li>ignore locking relations</li>
	 * <li>ignore relations to/from instance/types</li>
	 * <li>preserve XML:IDs</li>
	 * <li>preserve UUIDs</li>
	 * <li>preserve auto values</li>
	 * <li>may fill open association ends (depending on parameter foreignOutermostPackage)</li>
	 * <li>do reattach files</li>
	 * <li>do <b>not</b> consider the forceCopyContext mechanism</li>
	 * <li>does <b>not</b> maintain a relation table for external relations</li>
	 * <li>call callback</li>
	 * </ul>
	 * 
	 * @param targetOutermostPackage destination outermost for artifact to be cloned
	 * @param cloneCallback callback to customize {@link CloneEnvironment}
	 * @param cloneEnvCallback clone environment customizer for callback handling
	 * @param foreignOutermostPackage <code>true</code> to clone relations instead of filling the open association set
	 * @return configured clone environment
	 */
	private static CloneEnvironment createCloneEnvironment(final MDFOutermostPackage targetOutermostPackage,
			final IArtifactCloneCallback cloneCallback, final ICloneEnvironmentCallback cloneEnvCallback,
			final boolean foreignOutermostPackage)
	{
		// Starts from the default reusage settings and then overrides only the fields set below.
		CloneEnvironment cloneEnv = MDFObjectImpl.generateDefaultReusageCloneEnvironment(targetOutermostPackage);
		cloneEnv._copyExternalRelationsIfTargetNeedsNoLock = false; // ignore locking relations
		cloneEnv._copyIsTypeOfRelations = false; // ignore relations to/from instance/types
		cloneEnv._preserveXMIIDs = true; // preserve XML:IDs
		cloneEnv._preserveContextUUID = true; // preserve UUIDs
		// Open-association filling and direct relation cloning are opposites, both driven by the
		// one foreignOutermostPackage flag.
		cloneEnv._fillOpenAssociationsSet = !foreignOutermostPackage;
		// Set to true regardless of the parameter; every caller clones into a different outermost
		// package.
		cloneEnv._foreignDestinationOutermostPackage = true;
		// preserve auto values for the clone object
		cloneEnv._preserveAutoValues = true;
		// reattach all files
		cloneEnv.setReattachFiles(true);
		// don't care about default clone behaviour as of forceCopyContext():
		cloneEnv._considerForceCopyContext = false;
		// no table of external relations of the original root object
		cloneEnv._openExternalRelationTable = false;
		// copy links between objects only when requested
		cloneEnv._cloneRelations = foreignOutermostPackage;

		if (cloneCallback != null)
		{
			cloneEnv.setArtifactCloneCallback(cloneCallback);
		}
		// The environment callback runs last, so it can override any setting made above.
		if (cloneEnvCallback != null)
		{
			cloneEnvCallback.callback(cloneEnv);
		}
		return cloneEnv;
	}
}
