package vi.mdf.nodsl.modeling.internal.serialization;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;

/**
 * Checker for serialized models that are known to fit, such as a stream written from the same
 * model (model synchronization): it accepts every model UUID, dynamic load setting and delta id.
 */
public class DefaultSerializedModelInfoChecker implements ISerializedModelInfoChecker<Object>
{
	@Override
	public boolean checkAll(MDFSerializedModelInfo serializedModelInfo)
	{
		// Only the model UUID is checked, and that check always passes, so every model info is
		// accepted.
		return checkModelUUID(serializedModelInfo.getModelUUID());
	}

	@Override
	public boolean checkModelUUID(String modelUUID)
	{
		// Accepts every UUID, null included.
		return true;
	}

	@Override
	public boolean checkDynamicLoad(boolean dynamicLoad)
	{
		return true;
	}

	@Override
	public boolean checkDeltaId(String deltaId)
	{
		return true;
	}
}
