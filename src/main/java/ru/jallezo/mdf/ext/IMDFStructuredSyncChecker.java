package ru.jallezo.mdf.ext;

import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.utilities.status.IResultStatus;

import com.elredor.generalStore.model.MDFStructureInfo;

import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Checks structural consistency of model changes, for a changed artifact set or a whole
 * repository.
 */
public interface IMDFStructuredSyncChecker
{
	/**
	 * Option key to disable the structure sync check exception.
	 */
    public static final String DISABLE_ALL_STRUCTURE_CHECK_EXCEPTION = "disableAllStructureSyncCheckException";
    /**
     * Option key to disable the structure sync check.
     */
    public static final String DISABLE_ALL_STRUCTURE_CHECK           = "disableAllStructureSyncCheck"; 
    /**
     * Option key to disable the model state part of the structure sync check.
     */
    public static final String DISABLE_CHECK_MODEL_STATE             = "disableModelStateCheckStructureSync";

	IMDFStructuredSyncCheckerArtifactSet createArtifactSet();
	
    /**
     * Check the given artifact set for structure changes.
     * 
     * @param changedArtifactsSet
     * 		The information about all changes done in the delta context.
     * 
     * @return
     * 		The result status of the check.
     */
    IResultStatus<MDFStructureInfo> checkArtifactSet(IMDFStructuredSyncCheckerArtifactSet changedArtifactsSet, boolean isCheckIn);
    
    /**
     * Same as the check above, but also given a description of the artifacts relevant to any
     * error.
     */
    IResultStatus<MDFStructureInfo> checkArtifactSet(IMDFStructuredSyncCheckerArtifactSet changedArtifactsSet,
    		ErrorRelevantArtifacts errorDescription, boolean isCheckin);
    
    /**
     * Check for modeling problems in a complete model structure.
     * 
     * @param outermostPackage
     * 		Main model entry point.
     */
    IResultStatus<MDFStructureInfo> checkOutermostPackage(MDFOutermostPackage outermostPackage, boolean isTransaction);
    
    /**
     * Returns true when the given external relation must not be copied while cloning the given
     * object.
     */
    boolean denyCloneExternalRelation(MDFObject clonee, MDFRelationInfo relInfo, String xmiid);
    
    /**
     * Checks the complete model structure and returns the result.
     * @param outermostPackage
     * @return
     */
    IResultStatus<MDFStructureInfo> checkOutermostPackageWitResult(MDFOutermostPackage outermostPackage);

	/**
	 * Identifier of this checker.
	 */
	String getStructuredSyncIdentifier();

	/**
	 * Returns true, if the structure sync check exception is disabled for the given repository.
	 */
	public boolean isStructureSyncCheckExceptionDisabled(MDFOutermostPackage repository);	
	
	/**
	 * Returns true, if the structure sync check is disabled for the given repository.
	 */	
	public boolean isStructureSyncCheckDisabled(MDFOutermostPackage repository);	
	
}
