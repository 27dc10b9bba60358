package vi.mdf.nodsl.modeling.internal.serialization;

import java.io.IOException;
import java.io.ObjectInputStream;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Service that reads an outermost package from a serialized model cache stream.
 */
public interface IMDFSerializedCacheReader
{
	/**
	 * Reads an outermost package from inputStream. ClassNotFoundException comes from Java
	 * deserialization when the stream names a class that cannot be found.
	 */
	MDFOutermostPackage readFromSerializedCache(ObjectInputStream inputStream)
			throws ClassNotFoundException, MDFIncorrectSerializationException, IOException;
}
