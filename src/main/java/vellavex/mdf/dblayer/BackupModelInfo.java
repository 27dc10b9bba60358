/*
 * Model info for a database backup. It adds whether CI data is included, which defaults to true,
 * and a revision number, which defaults to -1. It keeps no tag name: the getter returns null and
 * the setter ignores its value.
 */
package vellavex.mdf.dblayer;

import java.util.Date;

/**
 * This class contains further information that is used when backing up a whole SFB DB
 * 
 */
public class BackupModelInfo extends AbstractModelInfo implements IBackupModelInfo {

	private static final long	serialVersionUID	= 5939143668928601718L;
	private boolean				_includesCI			= true;
	private long				_svnRevisionNumber	= -1;

	public BackupModelInfo() {
		super();
	}

	public BackupModelInfo(String uuid, Date dateTime, String userName, String description) {
		super(uuid, dateTime, userName, description);
	}

	/**
	 * Copies the UUID, date, user, description and both versions from the source, but not the name
	 * or tag name.
	 */
	public BackupModelInfo(IModelInfo info) {
		super(info.getModelUUID(), info.getDate(), info.getUserName(), info.getDescription());
		setMajorVersion(info.getMajorVersion());
		setMinorVersion(info.getMinorVersion());
	}

	@Override
	public boolean includesCI() {
		return _includesCI;
	}

	public void setIncludesCi(boolean includedVault) {
		this._includesCI = includedVault;
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public void setTagName(final String tagName) {
		;
	}

	@Override
	public long getSvnRevisionNumber() {
		return _svnRevisionNumber;
	}

	public void setSvnRevisionNumber(long backupVaultVersion) {
		this._svnRevisionNumber = backupVaultVersion;
	}
}
