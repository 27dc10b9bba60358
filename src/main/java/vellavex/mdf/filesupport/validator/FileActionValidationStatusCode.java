package vellavex.mdf.filesupport.validator;

/**
 * Result codes of the validation of a file action (rename, move ...).
 */
public enum FileActionValidationStatusCode {
	/** The action is allowed. */
	STATUS_OK,
	/** The file cannot be renamed because the new name is not a valid file name. */
	STATUS_CODE_CAN_NOT_RENAME_WRONG_FILE_NAME,
	/** Files affected by the action are being transferred. */
	STATUS_AFFECTED_FILES_IN_TRANSFER
}
