package vellavex.mdf.consistencychecks.impl;

import vellavex.mdf.consistencychecks.ConsistencyCheckStatus;
import vellavex.mdf.consistencychecks.ConsistencyCheckTypeEnum;
import vellavex.mdf.consistencychecks.IModelConsistencyCheck;

import com.vector.annotations.obfuscation.Keep;
import com.vector.annotations.obfuscation.KeepPublicProtectedClassMembers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Dieser {@link IModelConsistencyCheck} prüft, ob alle ausgecheckten Artefakte
 * Kinder von ebenfalls ausgecheckten Artefakten sind und ob nicht ausgecheckte
 * Artefakte auf ausgecheckte Typen verweisen.<br>
 */
@Component
@Keep
@KeepPublicProtectedClassMembers
public class CheckCheckinState implements IModelConsistencyCheck {

	/* (non-Javadoc)
	 * @see vellavex.mdf.consistencychecks.IModelConsistencyCheck#getType()
	 */
	@Override
	public ConsistencyCheckTypeEnum getType() {
		return ConsistencyCheckTypeEnum.MODEL;
	}

	/* (non-Javadoc)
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
	 * 
	 * Prüft ausgehend von den Roots den Checkedout-Status aller Artefakte.
	 */
	@Override
	@SneakyThrows
	public IStatus checkConsistency(MDFOutermostPackage outermostToCheck) {
		// check, if the MDFContainer Handling is used in this model.
		// if not no CheckinState is needed
		if (!outermostToCheck.hasReusableContainerSupport()) {
			// Without reusable container support there are no checkout states to compare, so an
			// empty success status is returned.
			return new ConsistencyCheckStatus(Messages.getString("CheckCheckinState.name")); //$NON-NLS-1$
		}
		
		// Nur mit Revisionsunterstützung oder dateibasierter DB prüfen
		if (!outermostToCheck.getDB().getDatabaseSupportKnowledge().hasRevisionSupport() 
				&& !outermostToCheck.getDB().getLoginInfo().isFileBased() ) { 
			// With neither revision support nor a file-based DB the check is skipped and reported
			// as passed.
			return new ConsistencyCheckStatus(Messages.getString("CheckCheckinState.name")); 
		}
		
		// collect error messages here
		final List<IStatus> errors = new ArrayList<>();
		
		// Authority management and dynamic loading stay off for the whole walk, so every artifact
		// is visible and no reload happens; both are restored when the try block closes.
		try (MDFAutoCloseable noAuth = ((MDFOutermostPackageImpl)outermostToCheck).execWithAuthorityManagementDisabled();
				MDFAutoCloseable noReload = ((MDFOutermostPackageImpl)outermostToCheck).execWithDynamicLoadDisabled()) {
			// Start recursive check beginning with the roots
			for (MDFObject root : outermostToCheck.getRoots()) {
				// recursively check every root
				checkConsistencyRecursive(root, true, errors);
			}
		}
		
		// depending on the number of detected errors create an result status
		IStatus result;
		// No errors give a plain status; one error is returned as it is; two or more are wrapped
		// in one ERROR MultiStatus.
		if (errors.size() == 0) {
			result = new ConsistencyCheckStatus(Messages.getString("CheckCheckinState.name")); //$NON-NLS-1$
		} else if (errors.size() == 1) {
			result = errors.get(0);
		} else {
			result = new MultiStatus("vellavex.mdf", IStatus.ERROR, errors
					.toArray(new ConsistencyCheckStatus[errors.size()]), Messages.getString("CheckCheckinState.msg.failed"), null); //$NON-NLS-1$
		}
		
		return result;
	}

	/**
	 * Preorder-Durchlauf durch den MDFObject-Baum ausgehend von <code>toProcess</code>. Bei jedem Knoten wird dabei
	 * der Checkedout-Status und der Checkedout-Status des Elternknotens gecheckt.
	 * 
	 * @param toProcess
	 * 		der zu prüfende Knoten
	 * @param parentCheckedOut
	 * 		Checkedout-Status des Elternknotens
	 * @param detectedErrors
	 * 		Liste der gefundenen Fehler
	 */
	private void checkConsistencyRecursive(MDFObject toProcess, boolean parentCheckedOut, List<IStatus> detectedErrors) {
		// remember the own state
		boolean checkedOut = toProcess.isCheckedout();
		
		// Checkout state handed down to the children; it is lowered below on an error.
		boolean stateToCheck = checkedOut;
		
		if (!parentCheckedOut && checkedOut) {
			// error! we have a checked out node with a parent not checked out
			ConsistencyCheckStatus error = new ConsistencyCheckStatus(Messages.getString("CheckCheckinState.name")); //$NON-NLS-1$
			error.setSeverity(IStatus.ERROR);
			error.setDescription(Messages.getString("CheckCheckinState.msg.failed")); //$NON-NLS-1$
			error.setUuidOfAffectedArtifact(toProcess.getUUID());
			
			// The parent of a non-root is taken to exist here, since a root always gets
			// parentCheckedOut true. The related uuid is the parent's container root, or empty if
			// none is found.
			MDFObject parentVersion = getVersionRoot(toProcess.refImmediateComposite());
			String parentUuid = parentVersion != null ? parentVersion.getUUID() : ""; //$NON-NLS-1$
			error.addRelatedArtifacts(parentUuid, Messages.getString("CheckCheckinState.msg.wrongCheckoutState")); //$NON-NLS-1$
			
			detectedErrors.add(error);
			
			// Die Kinder werden mit dem Status des Elternknotens geprüft.
			stateToCheck = parentCheckedOut;
		}

		// Only artifacts that are not checked out must not point to checked-out types.
		if (!checkedOut) {
			// Typen nur prüfen, wenn das aktuelle Objekt nicht checked out ist
			Set<String> oppositeTypeOfs = toProcess.mdfGetTypeOfRelationNames();
			for (String oppositeTypeOf : oppositeTypeOfs) {
				// A TypeOf value may be a single object or a collection; entries that are not
				// MDFObjects are skipped.
				Object typeArtifacts = toProcess.mdfGetValue(oppositeTypeOf);
				if (typeArtifacts instanceof MDFObject) {
					MDFObject typeObject = (MDFObject)typeArtifacts;
					checkIsCheckedIn(toProcess, typeObject, oppositeTypeOf, detectedErrors);
				} else if (typeArtifacts instanceof Collection) {
					for (Object typeArtifact : (Collection<?>)typeArtifacts) {
						if (typeArtifact instanceof MDFObject) {
							checkIsCheckedIn(toProcess, (MDFObject) typeArtifact, oppositeTypeOf, detectedErrors);
						}
					}
				}
			}
		}

		// now step to every immediate child
		for (MDFObject child : toProcess.mdfGetElementContents()) {
			// Preorder walk: the node is checked before its children.
			checkConsistencyRecursive(child, stateToCheck, detectedErrors);
		}
	}
	
	/**
	 * Ermittelt den Root des MDFContainers, zu dem <code>obj</code> gehört.
	 * @param obj
	 * 		das zu prüfende <code>MDFObject</code>
	 * @return
	 * 		<code>obj</code> selbst, wenn es ein MDFContainerRoot ist, sonst der Root seines MDFContainers. 
	 */
	private MDFObject getVersionRoot(MDFObject obj) {
		if (obj.mdfIsMDFContainerRoot()) {
			return obj;
		}
		// Assumes a non-root always has a container; a null container would throw here.
		return obj.mdfGetMDFContainer().mdfGetRoot();
	}

	/**
	 * Prüft, ob der übergebene Vertreter nicht checked out ist. Wenn der Vertreter
	 * doch checked out ist, wird ein Konsistenzcheckfehler erzeugt.
	 * 
	 * @param instance
	 * 		der "Quell-Vertreter"
	 * @param type
	 * 		der "Ziel-Vertreter" des Relationtyps 
	 * @param relationName
	 * 		der Name der TypeOf-Relation
	 * @param detectedErrors
	 * 		Liste der gefundenen Fehler
	 */
	private void checkIsCheckedIn(MDFObject instance, MDFObject type, String relationName, List<IStatus> detectedErrors) {
		// One error is raised per checked-out type, so an instance with several such types gets
		// several errors.
		if (type.isCheckedout()) {
			// error! it is not allowed to have a checked out type node
			ConsistencyCheckStatus error = new ConsistencyCheckStatus(
					Messages.getString("CheckCheckinState.name")); //$NON-NLS-1$
			error.setSeverity(IStatus.ERROR);
			error.setDescription(
					Messages.getString("CheckCheckinState.msg.failed"));
			error.setUuidOfAffectedArtifact(instance.getUUID());
			
			error.addRelatedArtifacts(type.getUUID(), Messages.getString("CheckCheckinState.msg.typeIsCheckedOut", relationName));
			
			detectedErrors.add(error);
		}
	}
}
