package vellavex.mdf.dblayer;

/**
 * The infos of a model backup.
 */
public interface IBackupModelInfo extends IModelInfo
{
	/**
	 * @return true if the backup includes the configuration items (the vault)
	 */
	boolean includesCI();

	/**
	 * @return the revision number of the backup in the version store, or -1
	 */
	long getSvnRevisionNumber();
}
