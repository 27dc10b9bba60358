package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

/**
 * Represents a manager for the defragmentation of the data file.
 */
public interface IDefragManager {

	/**
	 * Method, which is called at the initialization of the ModelCache
	 */
	void onInit();

	/**
	 * will be called on {@link ModelCache#writeModelChanges(vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges)}.
	 * This method should estimate the benefit after the removing of artifacts, which is represented by given delta change.
	 *
	 * @param delta - reverse transformed vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges.ModelChange
	 */
	void onWriteModelChanges(ModelChanges delta);

	/**
	 * will be called on {@link ModelCache#close()}
	 * This method should do a final estimation of defragmentation relevance and perform it if necessary.
	 */
	void onClose();


	/**
	 * The defragmentation will be started independent of the previously calculated estimation.
	 * If the defragmentation will be successfully completed, the given listener will be notified via
	 * {@link IDefragFinishListener#notifyFinish}, otherwise {@link IDefragFinishListener#notifyFailed}
	 * will be called.
	 *
	 * @param listener - the listener to be notified about finished defragmentation session
	 */
	void forceDefrag(IDefragFinishListener listener);

	/**
	 * Interface which another components might implement in order to be notified about the end of the
	 * defragmentation session
	 */
	interface IDefragFinishListener {

		/**
		 * will be called after the successful finish of defragmentation
		 *
		 * @param newFileSize - the new resulting file size (before compression)
		 */
		void notifyFinish(long newFileSize);

		/**
		 * will be called if the defragmentation fails
		 */
		void notifyFailed();
	}
}
