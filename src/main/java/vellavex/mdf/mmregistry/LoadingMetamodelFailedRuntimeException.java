/*
 * Unchecked exception for a metamodel that failed to load, carrying a message and optionally the
 * cause it wraps.
 */
package vellavex.mdf.mmregistry;

import com.elredor.generalStore.model.MDFRuntimeException;

public class LoadingMetamodelFailedRuntimeException extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public LoadingMetamodelFailedRuntimeException(String message) {
		super(message);
	}

	public LoadingMetamodelFailedRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
