package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDUtilMDF;

/**
 * Dieser {@link IModelConsistencyCheck} prüft folgende Sachverhalte:
 * <ol>
 * <li>Enthält die Uuid eine Context Id und eine Object Id?
 * <li>Hat ein abhängiges Artefakt (Kind eines MDFContainers) die selbe Context Id, Revision (nur mit Revision-Support)
 * 		und Branch Id (nur mit Branch-Support) wie der Root des MDFContainers?
 * <li>(Nur mit Branch-Support) Haben MDFContainer-Roots derselben Revision, die keine Reuse voneinander sind,
 * 		unterschiedliche Branch Ids?
 * </ol>
 * Ist eine dieser Prüfungen nicht bestanden, so wird ein Konsistenzcheckfehler mit dem Schweregrad
 * {@link IStatus#ERROR} erzeugt.<br>
 * Dabei kann es mehrere Fehler geben, da unterschiedliche Artefakte unterschiedliche Prüfungen bestehen bzw. nicht bestehen.
 */
@Component
@Keep
@KeepPublicProtectedClassMembers
public class CheckDependentArtifactUUID implements IModelConsistencyCheck {

	/*
	 * (non-Javadoc)
	 * 
	 * @see vellavex.mdf.consistencychecks.IModelConsistencyCheck#getType()
	 */
	@Override
	public ConsistencyCheckTypeEnum getType() {
		return ConsistencyCheckTypeEnum.MODEL;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see vellavex.mdf.consistencychecks.IModelConsistencyCheck#getRequiredFlags()
	 */
	@Override
	public int getRequiredFlags() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see vellavex.mdf.consistencychecks.IModelConsistencyCheck#
	 * checkConsistency(ru.jallezo.mdf.ext.MDFOutermostPackage)
	 */
	@Override
	@SneakyThrows
	public IStatus checkConsistency(MDFOutermostPackage outermostToCheck) {
		// Without reusable containers there are no container roots to compare against, so the
		// check passes at once.
		if (!outermostToCheck.hasReusableContainerSupport()) {
			// short cut - no reusable stuff in this model
			return new ConsistencyCheckStatus(Messages.getString("CheckDependentArtifactUUID.name.common")); //$NON-NLS-1$
		}

		// Revision und Branch haben wir nur, 
		// wenn die DB diese auch unterstützt
		boolean branchSupport = outermostToCheck.getDB().getDatabaseSupportKnowledge().hasBranchSupport(); 
		// Revision and branch checks run only if the DB has these features; the context id check
		// always runs.
		boolean revisionSupport = outermostToCheck.getDB().getDatabaseSupportKnowledge().hasRevisionSupport(); 
		
		List<IStatus> errors = new ArrayList<IStatus>();
		
		// Cache of parsed uuids, so each string is parsed only once even though roots are looked
		// up again for every child.
		Map<String, ComposedUUID> string2comp = new HashMap<String, ComposedUUID>();
		// All container roots seen so far, keyed by their uuid, used by the branch uniqueness check.
		Map<String, MDFObject> branches = new HashMap<String, MDFObject>();
		MDFOutermostPackageImpl outermostImpl = ((MDFOutermostPackageImpl)outermostToCheck);
		
		// Rechteverwaltung und DynamicLoad während der Prüfung abschalten
		try (MDFAutoCloseable noAuth = outermostImpl.execWithAuthorityManagementDisabled();
				MDFAutoCloseable noReload = outermostImpl.execWithDynamicLoadDisabled()) {
			
			// gehe durch alle Instanzen im Outermost
			final Map<String, MDFObject> uuid2MDFObject = outermostImpl.getUUID2MDFObject();
			for (Map.Entry<String, MDFObject> entry : uuid2MDFObject.entrySet()) {
				MDFObject objectToCheck = entry.getValue();
				// Removed objects are skipped, so they give no errors.
				if (objectToCheck.mdfIsRemoved()) {
					continue;
				}
				
				// Each object can give up to three separate errors: common, dependent-artifact and
				// version-artifact.
				ComposedUUID objId = getComposedUUID(string2comp, objectToCheck.getUUID());
				// If no ancestor is a container root, the object itself stands in for the root.
				MDFObject root = getVersionRoot(objectToCheck);
				if (root == null) {
					root = objectToCheck;
				}
				
				List<ConsistencyCheckStatus.RelatedArtifactAndInfo> relatedArtifactInfoCommon = new ArrayList<>();
				// prüfe, ob Uuid vergeben
				if (objId.getContextUUID() == null) {
					// The missing part is reported on the container root's uuid, not on the
					// object's own uuid.
					ConsistencyCheckStatus.RelatedArtifactAndInfo info = new ConsistencyCheckStatus.RelatedArtifactAndInfo(root.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.noContextUUID")); //$NON-NLS-1$
					relatedArtifactInfoCommon.add(info);
				}
				if (objId.getObjectUUID() == null) {
					ConsistencyCheckStatus.RelatedArtifactAndInfo info = new ConsistencyCheckStatus.RelatedArtifactAndInfo(root.getUUID(),
							Messages.getString("CheckDependentArtifactUUID.msg.noObjectUUID")); 
					relatedArtifactInfoCommon.add(info);
				}
				addInfosToErrorList(objectToCheck, relatedArtifactInfoCommon, errors, 
						Messages.getString("CheckDependentArtifactUUID.name.common"), 
						Messages.getString("CheckDependentArtifactUUID.msg.failed.common"));
				
				// A dependent artifact must match its container root in context id, and, where the
				// DB supports them, revision and branch.
				if (!objectToCheck.mdfIsMDFContainerRoot()) {
					ComposedUUID parentId = getComposedUUID(string2comp, root.getUUID());
					List<ConsistencyCheckStatus.RelatedArtifactAndInfo> relatedArtifactInfo = new ArrayList<>();
					// check: same ContextId
					if (!Objects.equals(objId.getContextUUID(), parentId.getContextUUID())) {
						ConsistencyCheckStatus.RelatedArtifactAndInfo info = new ConsistencyCheckStatus.RelatedArtifactAndInfo(root.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.wrongContextId")); //$NON-NLS-1$
						relatedArtifactInfo.add(info);
					}
					
					if (revisionSupport && !Objects.equals(objId.getRevision(), parentId.getRevision())) {
						ConsistencyCheckStatus.RelatedArtifactAndInfo info = new ConsistencyCheckStatus.RelatedArtifactAndInfo(root.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.wrongRevision")); //$NON-NLS-1$
						relatedArtifactInfo.add(info);
					}
					
					if (branchSupport && !Objects.equals(objId.getBranchUUID(), parentId.getBranchUUID())) {
						ConsistencyCheckStatus.RelatedArtifactAndInfo info = new ConsistencyCheckStatus.RelatedArtifactAndInfo(root.getUUID(), Messages.getString("CheckDependentArtifactUUID.msg.wrongBranchId")); //$NON-NLS-1$
						relatedArtifactInfo.add(info);
					}
					addInfosToErrorList(objectToCheck, relatedArtifactInfo, errors, 
							Messages.getString("CheckDependentArtifactUUID.name.dependentArtifact"), 
							Messages.getString("CheckDependentArtifactUUID.msg.failed.dependentArtifact"));
					
				} else {
					List<ConsistencyCheckStatus.RelatedArtifactAndInfo> relatedArtifactInfo = new ArrayList<>();
					// Prüfe eindeutige BranchId für jeden Branch
					if (branchSupport) {
						// Branch uniqueness applies only to container roots, and only when the DB
						// supports branches.
						checkBranchUniqueness(objectToCheck, branches, string2comp, relatedArtifactInfo);
					}
					
					addInfosToErrorList(objectToCheck, relatedArtifactInfo, errors, 
							Messages.getString("CheckDependentArtifactUUID.name.versionArtifact"), 
							Messages.getString("CheckDependentArtifactUUID.msg.failed.versionArtifact"));
				}
			}
		}
		
		// depending on the number of detected errors create an result status
		IStatus result;
		// Error results are combined in the same way as in the other model checks: none, one, or a
		// MultiStatus.
		if (errors.size() == 0) {
			result = new ConsistencyCheckStatus(Messages.getString("CheckDependentArtifactUUID.name.common")); //$NON-NLS-1$
		} else if (errors.size() == 1) {			
			result = errors.get(0);
		} else {
			result = new MultiStatus("vellavex.mdf", IStatus.ERROR, errors
					.toArray(new ConsistencyCheckStatus[errors.size()]),
					 Messages.getString("CheckDependentArtifactUUID.msg.failed.common"), null); //$NON-NLS-1$
		}
		
		return result;
	}

	/**
	 * Diese Methode fügt einen Fehler mit allen gefundenen Infos in die Fehlerliste ein,
	 * sofern Infos vorhanden sind.
	 * 
	 * @param objectToCheck
	 * 			das <code>MDFObject</code>, das gerade geprüft wird
	 * @param relatedArtifactInfo
	 * 			die Liste mit den {@link vellavex.mdf.consistencychecks.ConsistencyCheckStatus.RelatedArtifactAndInfo RelatedArtifactAndInfoObjekte}
	 * @param errors
	 * 			die Liste mit allen Fehlern
	 * @param statusName
	 * 			der Name des Prüflings
	 * @param msgFailed
	 * 			die Fehlernachricht
	 */
	private void addInfosToErrorList(MDFObject objectToCheck, List<ConsistencyCheckStatus.RelatedArtifactAndInfo> relatedArtifactInfo,
			List<IStatus> errors, String statusName, String msgFailed) {
		// No infos means no error; an empty list adds nothing.
		if (relatedArtifactInfo.size() > 0) {
			ConsistencyCheckStatus error = new ConsistencyCheckStatus(statusName); 
			error.setSeverity(IStatus.ERROR);
			error.setDescription(msgFailed); 
			error.setUuidOfAffectedArtifact(objectToCheck.getUUID());
			for (ConsistencyCheckStatus.RelatedArtifactAndInfo info : relatedArtifactInfo) {
				error.addRelatedArtifacts(info.getUuid(), info.getInfo());
			}
			errors.add(error);
		}
	}

	/**
	 * Ermittelt den Composed Uuid aus der Map string2comp für den Key uuid bzw. parsed den uuid und speichert diesen in string2comp ab.
	 * @param string2comp
	 * 		die Map mit allen bereits verarbeiteten Uuids und deren {@link ComposedUUID ComposedUUIDs} als Value
	 * @param uuid
	 * 		der Key (String) für die Map
	 * @return
	 * 		composed Uuid
	 */
	private ComposedUUID getComposedUUID(Map<String, ComposedUUID> string2comp, String uuid) {
		ComposedUUID result = string2comp.get(uuid);
		if (result == null) {
			// The parse result is stored even for ids without a context or object part, so a later
			// lookup reuses it.
			result = ComposedUUIDParser.parseComposedUUID(uuid);
			string2comp.put(uuid, result);
		}
		return result;
	}
	
	/**
	 * Ermittelt das erste MDFObject mit "mdfIsMDFContainerRoot() == true", rückwärts im
	 * Containment, ausgehend vom MDFObject <code>child</code>.<br>
	 * Sollte es dieses nicht geben, wird stattdessen NULL zurückgegeben. 
	 * @param child
	 * 		das zu untersuchende MDFObject
	 * @return
	 * 		erster MDFContainer-Root im Containment.
	 */
	private MDFObject getVersionRoot(MDFObject child) {
		// An object that is itself a container root is its own version root.
		if (child.mdfIsMDFContainerRoot()) {
			return child;
		}
		MDFObject toCheck = child.refImmediateComposite();
		while (toCheck != null) {
			if (toCheck.mdfIsMDFContainerRoot()) {
				return toCheck;
			}
			toCheck = toCheck.refImmediateComposite();
		}
		// Reached only when the top of the containment is hit without a root; toCheck is null
		// here.
		return toCheck;
	}
	
	/**
	 * Prüft, ob die Branch Id eines MDFContainer-Roots innerhalb einer Revision eindeutig ist.
	 * 
	 * @param objectToCheck
	 * 			der MDFContainer-Root, der gerade geprüft wird
	 * @param branches
	 * 			alle Root-Objekte, die Branches repräsentieren
	 * @param string2comp
	 * 			Map für Composed Uuids
	 * @param relatedArtifactInfo
	 * 			Liste mit allen {@link vellavex.mdf.consistencychecks.ConsistencyCheckStatus.RelatedArtifactAndInfo Info-Objekten}
	 */
	private void checkBranchUniqueness(MDFObject objectToCheck, Map<String, MDFObject> branches, Map<String, ComposedUUID> string2comp,
			List<ConsistencyCheckStatus.RelatedArtifactAndInfo> relatedArtifactInfo) {
		// A null branch id is compared like any other, so roots without a branch id are compared with
		// each other too.
		String branchUUID = getComposedUUID(string2comp, objectToCheck.getUUID()).getBranchUUID();
		// Every root seen so far is stored; a new root is compared against all of them.
		for (MDFObject existingObject : branches.values()) {
			if (!Objects.equals(branchUUID, getComposedUUID(string2comp, existingObject.getUUID()).getBranchUUID()))
				continue;
			
			// Reuse-Relationen mit derselben Branch Id sind erlaubt
			if (MDFObjectUtil.isReuse(objectToCheck, existingObject))
				continue;
			
			// Nur innerhalb derselben Revision muss die Branch Id eindeutig sein
			if (!ComposedUUIDUtilMDF.isSameRevision(objectToCheck, existingObject))
				continue;
			
			// es gibt mehrere Objekte mit dieser BranchId
			relatedArtifactInfo.add(new ConsistencyCheckStatus.RelatedArtifactAndInfo(objectToCheck.getUUID(), 
					Messages.getString("CheckDependentArtifactUUID.msg.sameBranchId") ,existingObject.getUUID()));
		}
		branches.put(objectToCheck.getUUID(), objectToCheck);
	}
}
