package com.elredor.generalStore.utilities;

import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;

/**
 * Adapts model objects to other types through the adapter factories registered with the platform.
 */
public final class GAdapterFactory {

	private static final GAdapterFactory INSTANCE = new GAdapterFactory();

	private GAdapterFactory() {
	}

	public static GAdapterFactory getInstance() {
		return INSTANCE;
	}

	/** Short name of {@link #getInstance()}. */
	public static GAdapterFactory bo() {
		return INSTANCE;
	}

	/**
	 * @return the adaptable itself if it is of the type, else the adapter of a registered factory,
	 *         or null
	 */
	public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
		// An object already of the type is returned as is, and the adapter manager is not asked.
		if (adapterType.isInstance(adaptable)) {
			return adapterType.cast(adaptable);
		}
		IAdapterManager manager = Platform.getAdapterManager();
		// A null adapter manager gives null instead of an exception.
		return manager == null ? null : manager.getAdapter(adaptable, adapterType);
	}
}
