package vellavex.mdf.filesupport.richtext;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The rich texts of an artifact to store: the artifact and its rich text values by attribute name.
 */
public class StorableRichTextTransferData {

	private final MDFObject _owner;
	private final Map<?, ?> _storableRichTexts;

	public StorableRichTextTransferData(MDFObject owner, Map<?, ?> storableRichTexts) {
		_owner = owner;
		// The map is kept by reference, not copied; changes by the caller show through
		// getStorableRichTexts.
		_storableRichTexts = storableRichTexts;
	}

	public MDFObject getOwner() {
		return _owner;
	}

	/** The rich texts by attribute name. */
	public Map<?, ?> getStorableRichTexts() {
		return _storableRichTexts;
	}
}
