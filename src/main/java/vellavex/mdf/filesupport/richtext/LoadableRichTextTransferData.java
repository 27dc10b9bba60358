package vellavex.mdf.filesupport.richtext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import com.elredor.generalStore.model.IModelContext;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Rich texts whose content is to be loaded from the repository, and the context they belong to
 * (the context of the model of the first rich text; null for a local model).
 */
public class LoadableRichTextTransferData {

	private final Collection<MDFRichText> _loadableRichTexts;

	public LoadableRichTextTransferData(Collection<MDFRichText> loadableRichTexts) {
		// Copies the given collection, so later changes by the caller do not show here.
		_loadableRichTexts = new ArrayList<>(loadableRichTexts);
	}

	public Collection<MDFRichText> getLoadableRichTexts() {
		return Collections.unmodifiableCollection(_loadableRichTexts);
	}

	public String getContextId() {
		// Only the first rich text whose outermost package has a database decides; if that
		// database has no context, null is returned even when a later text has one.
		for (MDFRichText richText : _loadableRichTexts) {
			MDFOutermostPackage outermost = richText.getOutermostPackage();
			if (outermost != null && outermost.getDB() != null) {
				IModelContext context = outermost.getDB().getContext();
				return context == null ? null : context.getId();
			}
		}
		// An empty collection, or no text with a database, gives null.
		return null;
	}
}
