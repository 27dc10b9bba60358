package vellavex.mdf.filesupport.richtext;

/**
 * A rich text to store in the repository: its uuid, the attribute and the owner that hold it, and
 * its resource.
 */
public class StorableRichText {

	private final String _richTextUUID;
	private final String _attributeName;
	private final String _ownerUUID;
	private final IRichTextResource _resource;

	/**
	 * The values are stored as given and none is checked, so any of them may be null.
	 */
	public StorableRichText(String richTextUUID, String attributeName, String ownerUUID, IRichTextResource resource) {
		_richTextUUID = richTextUUID;
		_attributeName = attributeName;
		_ownerUUID = ownerUUID;
		_resource = resource;
	}

	public String getRichTextUUID() {
		return _richTextUUID;
	}

	public String getAttributeName() {
		return _attributeName;
	}

	public String getOwnerUUID() {
		return _ownerUUID;
	}

	public IRichTextResource getResource() {
		return _resource;
	}
}
