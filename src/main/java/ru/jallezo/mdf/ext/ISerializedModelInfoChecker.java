package ru.jallezo.mdf.ext;

import ru.jallezo.mdf.impl.MDFSerializedModelInfo;

/**
 * Decides whether a serialized model (file or model cache) fits the current outermost package,
 * from the model infos stored with it.
 * 
 * @param <T> the type of the outermost package the checker compares with
 */
public interface ISerializedModelInfoChecker<T>
{
	/**
	 * @return true if the serialized model with these infos can be used
	 */
	boolean checkAll(MDFSerializedModelInfo serializedModelInfo);

	/**
	 * Single parts of the check. Each returns true if the stored value fits the current outermost
	 * package.
	 */
	boolean checkModelUUID(String modelUUID);

	/**
	 * Compares the stored dynamic-load flag.
	 */
	boolean checkDynamicLoad(boolean dynamicLoad);

	/**
	 * Compares the stored delta id.
	 */
	boolean checkDeltaId(String deltaId);
}
