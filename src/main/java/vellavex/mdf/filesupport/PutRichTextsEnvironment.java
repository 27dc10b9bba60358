package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.richtext.StorableRichText;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.RestoredRichTextData;

/**
 * Parameter simple class for putting rich texts.
 *
 */
public class PutRichTextsEnvironment {

	private Collection<StorableRichText> toStore;
	private boolean modelInit;
	private boolean keepFileId;
	/**
	 * Starts out empty. Callers fill this map through the getter.
	 */
	private Map<String, Map<String, RestoredRichTextData>> fromPlainTextRestoredRichTexts; 
	/**
	 * Stays null until setOutermostPackage is called.
	 */
	private MDFOutermostPackage _outermostPackage;
	
	/**
	 * Constructor, sets keep file id flag to false.
	 * 
	 * @param toStore
	 *            the storable rich texts.
	 */
	public PutRichTextsEnvironment(Collection<StorableRichText> toStore) {
		this.toStore = toStore;
		this.modelInit = false;
		this.keepFileId = false;
		this.fromPlainTextRestoredRichTexts = new HashMap<String, Map<String, RestoredRichTextData>>();
	}

	/**
	 * Gets the storable rich texts.
	 * 
	 * @return the store
	 */
	public Collection<StorableRichText> getToStore() {
		return this.toStore;
	}

	/**
	 * Gets the flag denoting if the rich texts are put from model initialization.
	 * 
	 * @return <code>true</code> if from model init.
	 */
	public boolean isModelInit() {
		return this.modelInit;
	}

	/**
	 * Sets the model init flag.
	 * 
	 * @param modelInit
	 *            the value to set
	 */
	public void setModelInit(final boolean modelInit) {
		this.modelInit = modelInit;
	}
	/**
	 * Sets the keepFileId flag to the given value.
	 * @param keepFileId
	 */
	public void setKeepFileId(final boolean keepFileId) {
		this.keepFileId = keepFileId;
	}
	/**
	 * Returns the keepFileId flag.
	 * @return <code>true</code> if the original file id should be kept, otherwise <code>false</code>.
	 */
	public boolean isKeepFileId() {
		return keepFileId;
	}
	
	public Map<String, Map<String, RestoredRichTextData>> getFromPlainTextRestoredRichTexts() {
		return fromPlainTextRestoredRichTexts;
	}
	
	public void setOutermostPackage(MDFOutermostPackage outermostPackage){
		this._outermostPackage = outermostPackage;
	}
	
	public MDFOutermostPackage getOutermostPackage(){
		return this._outermostPackage;
	}
}
