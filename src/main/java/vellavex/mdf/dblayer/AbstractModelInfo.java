/*
 * Holds a model's metadata: name, description, date, user, UUID and a major and minor version.
 * Infos are ordered by version through compareModelVersion and compareTo, while equals and
 * hashCode also include the UUID, so two infos can compare as 0 without being equal. A single long
 * packs both versions as major times 10^10 plus minor, which the static helpers and
 * setInternalVersion unpack.
 */
package vellavex.mdf.dblayer;

import java.text.DateFormat;
import java.util.Date;

import org.joda.time.DateTimeZone;

/**
 * Class contains meta data of a SFB model.
 *
 */
public abstract class AbstractModelInfo implements IModelInfo {
	private static final long	serialVersionUID	= 5939143668928601718L;

	protected String			_name				= "";
	protected String			_description		= "";
	protected String			_dateAsString		= "";
	protected Date				_date;
	protected String			_userName;
	protected String			_uuid				= "";
	protected int				_majorVersion;
	protected int				_minorVersion;

	/**
	 * Example: 30000000005 unpacks to major 3 and minor 5.
	 */
	public static final long	VERSION_MULTIPLIER	= 10000000000L;		// 10^10

	public AbstractModelInfo() {
		super();
	}


	/**
	 * The name stays empty and both versions stay 0 here.
	 */
	public AbstractModelInfo(String uuid, Date dateTime, String userName, String description) {
		this._uuid = uuid;
		this._date = dateTime;
		this._userName = userName;
		this._description = description;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	@Deprecated
	public String getDateAsString() {
		// The stored date is converted from UTC to the default time zone with Joda-Time before it
		// is formatted.
		Date localTime = null;
		if ( _date!=null ) {
			final DateTimeZone zone = DateTimeZone.getDefault();
			localTime = new Date(zone.convertUTCToLocal(_date.getTime()));
		}
		// The local time is formatted in the default locale's long date-time style only when a
		// date exists and _dateAsString is null or blank. Otherwise _dateAsString is returned,
		// which is an empty string by default.
		return localTime!=null && (_dateAsString==null || _dateAsString.trim().length()==0) ? DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(localTime) : _dateAsString;
	}

	@Override
	public Date getDate() {
		return _date;
	}

	@Override
	public String getUserName() {
		return _userName;
	}

	@Override
	public String getRenderedVersion() {
		return getMajorVersion() + "." + getMinorVersion();
	}

	@Override
	public String getName() {
		return _name;
	}

	public void setDate(Date date) {
		this._date = date;
	}

	@Override
	public String getModelUUID() {
		return _uuid;
	}

	public void setModelUUID(String uuid) {
		this._uuid = uuid;
	}

	public void setUserName(String userName) {
		this._userName = userName;
	}

	@Override
	public String toString() {
		return "Ver " + getMajorVersion() + "." + getMinorVersion() + " (" + getDate() + ")";
	}

	@Override
	public int compareModelVersion(IModelInfo b) {
		// Returns only -1, 0 or 1 and ignores the UUID; for example, 2.5 against 2.7 gives -1, and
		// 3.0 against 2.9 gives 1.
		if ( this==b ) {
			return 0;
		}
		if ( getMajorVersion()==b.getMajorVersion() ) {
			if ( getMinorVersion()==b.getMinorVersion() )
				return 0;
			if ( getMinorVersion()>b.getMinorVersion() )
				return 1;
			return -1;
		} else {
			if ( getMajorVersion()>b.getMajorVersion() )
				return 1;
			return -1;
		}
	}

	@Override
	public int compareTo(final IModelInfo o) {
		return this.compareModelVersion(o);
	}


	public void setName(String name) {
		this._name = name;
	}

	public void setDescription(String description) {
		this._description = description;
	}


	public void setMajorVersion(int majorVersion) {
		this._majorVersion = majorVersion;
	}


	public void setMinorVersion(int minorVersion) {
		this._minorVersion = minorVersion;
	}

	@Override
	public int getMajorVersion() {
		return _majorVersion;
	}

	@Override
	public int getMinorVersion() {
		return _minorVersion;
	}

	public static int getMajorVersion(long version) {
		return (int) (version / VERSION_MULTIPLIER);
	}

	public static int getMinorVersion(long version) {
		return (int) (version % VERSION_MULTIPLIER);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, which keeps the two consistent.
		final int prime = 31;
		int result = 1;
		result = prime * result + _majorVersion;
		result = prime * result + _minorVersion;
		result = prime * result + (_uuid==null ? 0 : _uuid.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if ( this==obj )
			return true;
		if ( obj==null )
			return false;
		// Requires the exact same runtime class, so an instance of a subclass never equals an
		// instance of another class.
		if ( getClass()!=obj.getClass() )
			return false;
		AbstractModelInfo other = (AbstractModelInfo) obj;
		if ( _majorVersion!=other._majorVersion )
			return false;
		if ( _minorVersion!=other._minorVersion )
			return false;
		if ( _uuid==null ) {
			if ( other._uuid!=null )
				return false;
		} else if ( !_uuid.equals(other._uuid) )
			return false;
		return true;
	}


	/**
	 * Returns this so calls can be chained; for example, 20000000007 sets major 2 and minor 7.
	 */
	public AbstractModelInfo setInternalVersion(final long version) {
		_majorVersion = (int) (version / VERSION_MULTIPLIER);
		_minorVersion = (int) (version % VERSION_MULTIPLIER);
		return this;
	}



}
