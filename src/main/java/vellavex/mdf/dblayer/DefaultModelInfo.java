/*
 * Model info whose identity is its UUID alone and whose rendered version is the minor number only.
 * It adds a tag name and an optional label provider, which toString uses for display once a date
 * string exists.
 */
package vellavex.mdf.dblayer;

import java.util.Date;

/**
 * Class contains meta data of a SFB model.
 * 
 */
public class DefaultModelInfo extends AbstractModelInfo {
	private static final long	serialVersionUID	= 8926941950887836324L;

	/**
	 * Transient, so it is null after deserialization and toString falls back to the plain file
	 * label.
	 */
	transient protected IModelInfoLabelProvider _labelProvider;
	private String _tagName;

	public DefaultModelInfo(final IModelInfoLabelProvider labelProvider) {
		super();
		this._labelProvider = labelProvider;
	}

	public DefaultModelInfo() {
		super();
	}

	/**
	 * Creates a DefaultModelInfo object by copying all attributes of input object.
	 * 
	 * @param info
	 */
	public DefaultModelInfo(final IModelInfo info) {
		super();
		// A null source leaves every field at its default: empty name, description and UUID, and
		// both versions 0.
		if (info==null)
			return;
		this._uuid = info.getModelUUID();
		this._description = info.getDescription();
		this._name = info.getName();
		this._date = info.getDate();
		this._majorVersion = info.getMajorVersion();
		this._minorVersion = info.getMinorVersion();
		this._tagName = info.getTagName();
		this._userName = info.getUserName();
	}

	public DefaultModelInfo(final int majorVersion, final int minorVersion) {
		this._majorVersion = majorVersion;
		this._minorVersion = minorVersion;
	}

	/**
	 * The major version stays 0; only the minor version is set.
	 */
	public DefaultModelInfo(int minorVersion, String modelUuid, String tagName, String description, Date date, String userName) {
		super(modelUuid, date, userName, description);
		this._minorVersion = minorVersion;
		this._tagName = tagName;
	}

	@Override
	public String toString() {
		// getDateAsString gives an empty string when no date is set, and then minor 42 renders as
		// "version 42".
		if (getDateAsString().compareTo("")==0) {
			return "version " + getRenderedVersion();
        }
        else if (_labelProvider == null) {
            return "file: " + getRenderedVersion();
		}
		return _labelProvider.getRenderedVersionString(this);
	}

	@Override
	public String getTagName() {
		return _tagName;
	}

	@Override
	public void setTagName(final String value) {
		_tagName = value;
	}

	/**
	 * Hashes only the UUID to match equals, which ignores the versions, unlike the parent's
	 * equals.
	 */
	@Override
	public int hashCode() {
	  final int prime = 31;
	  int result = 1;
	  result = prime * result + ((_uuid == null) ? 0 : _uuid.hashCode());
	  return result;
	}

	@Override
	public boolean equals(Object obj) {
    if ( this==obj )
  		return true;
  	if ( obj==null )
  		return false;
  	if ( getClass()!=obj.getClass() )
  		return false;
  	AbstractModelInfo other = (AbstractModelInfo) obj;
    if (_uuid == null) {
      if (other.getModelUUID() != null)
        return false;
    } else if (!_uuid.equals(other.getModelUUID()))
      return false;
    return true;
  }

	/**
	 * Creates a DefaultModelInfo object by copying all attributes of input object.
	 * 
	 * @param info
	 */
	public static DefaultModelInfo create (final IModelInfo info) {
	  return new DefaultModelInfo(info);
	}
  @Override
  public String getRenderedVersion() {
      // Renders the minor version alone, so major 3 and minor 42 become "42".
      return Long.toString(getMinorVersion());
  }
}
