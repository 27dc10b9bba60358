package ru.jallezo.mdf.impl.outermost;

import com.elredor.generalStore.model.IFeatureChangeCallback;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureInfo;

/**
 * Holds a callback together with the two objects of a relation and the feature info, so the call
 * can be made later with the arguments fixed now.
 */
public class FeatureChangeCallbackDelegate {
	
	/**
	 * All four fields are mutable through setters; execute reads whatever they hold at call time.
	 */
	private IFeatureChangeCallback _callBack;
	private MDFObject _sourceObject;
	private MDFObject _otherObjectOfRelation;
	private MDFFeatureInfo _featureInfo;

	/**
	 * @param callBack Callback-Funktion die als Callback hinterlegt wird
	 * @param sourceObject Objekt von dem die Relation ausgeht 
	 * @param otherObjectOfRelation Anderes Objekt der Relation
	 * @param featureInfo MetaInfo des betroffenen MDFFeatures
	 */
	public FeatureChangeCallbackDelegate(IFeatureChangeCallback callBack, MDFObject sourceObject,
			MDFObject otherObjectOfRelation, MDFFeatureInfo featureInfo) {
		_callBack = callBack;
		_sourceObject = sourceObject;
		_otherObjectOfRelation = otherObjectOfRelation;
		_featureInfo = featureInfo;
	}

	/**
	 * @return Callback, das auf ein ben. Ereignis reagieren soll
	 */
	public IFeatureChangeCallback getCallBack() {
		return _callBack;
	}

	/**
	 * @param callBack Callback, das auf ein ben. Ereignis reagieren soll
	 */
	public void setCallBack(IFeatureChangeCallback callBack) {
		this._callBack = callBack;
	}

	/**
	 * @return Objekt, von dem eine ben. Relation ausgeht
	 */
	public MDFObject getSourceObject() {
		return _sourceObject;
	}

	/**
	 * @param sourceObject Objekt, von dem eine ben. Relation ausgeht
	 */
	public void setSourceObject(MDFObject sourceObject) {
		this._sourceObject = sourceObject;
	}

	/**
	 * @return Zweites Objekt einer ben. Relation
	 */
	public MDFObject getOtherObjectOfRelation() {
		return _otherObjectOfRelation;
	}

	/**
	 * @param otherObjectOfRelation Zweites Objekt einer ben. Relation
	 */
	public void setOtherObjectOfRelation(MDFObject otherObjectOfRelation) {
		this._otherObjectOfRelation = otherObjectOfRelation;
	}

	/**
	 * @return Meta-Info des betroffenen MDFFeatures
	 */
	public MDFFeatureInfo getFeatureInfo() {
		return _featureInfo;
	}

	/**
	 * @param featureInfo Meta-Info des betroffenen MDFFeatures
	 */
	public void setFeatureInfo(MDFFeatureInfo featureInfo) {
		this._featureInfo = featureInfo;
	}
	
	/**
	 * Ausführen des hinterlegten Code-Blocks
	 */
	public void execute() {
		// Throws NullPointerException if no callback is set; the other three arguments are passed
		// as they are, null included.
		_callBack.execute(_sourceObject, _otherObjectOfRelation, _featureInfo);
	}

}
