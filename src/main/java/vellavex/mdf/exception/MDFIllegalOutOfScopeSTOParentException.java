/*
 * An unchecked exception that names a parent object found out of scope and exposes it as info
 * data. The message is built once, at construction, from the localized description plus details of
 * the parent. Title and description are fixed localized strings. Detail cells are built on demand
 * through an optional OSGi service, so the exception still works when that service is absent.
 */
package vellavex.mdf.exception;

import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.MDFObject;

import vi.info.model.IDetailCell;
import vi.info.model.IInfoDataProvidingException;
import vi.info.model.IRefObjectReferenceCellBuilder;

public class MDFIllegalOutOfScopeSTOParentException extends MDFRuntimeException
		implements IInfoDataProvidingException
{
	private static final String TITLE = Messages.getString("MDFIllegalOutOfScopeSTOParentException.title");

	private static final String DESCRIPTION = Messages.getString("MDFIllegalOutOfScopeSTOParentException.description");

	private static final long serialVersionUID = -317367500717608754L;

	/**
	 * Being transient, the parent is not kept by serialization, so after deserialization it is
	 * null while the message still holds its details.
	 */
	private final transient MDFObject _outOfScopeSTOParent;

	public MDFIllegalOutOfScopeSTOParentException(MDFObject outOfScopeSTOParent)
	{
		// The message is built in a static method because it must exist before the super
		// constructor runs; a null parent fails there on mdfGetClass().
		super(createExceptionMessage(outOfScopeSTOParent));
		this._outOfScopeSTOParent = outOfScopeSTOParent;
	}

	@Override
	public String getTitle()
	{
		return TITLE;
	}

	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

	@Override
	@SneakyThrows
	public Collection<IDetailCell> getDetailCells()
	{
		// The service use is closed when the block ends; @SneakyThrows lets any checked exception
		// from closing propagate undeclared.
		try (OSGiServiceUse<IRefObjectReferenceCellBuilder> referenceCellBuilderUse = new OptionalOSGiServiceUse<>(
				this.getClass(), IRefObjectReferenceCellBuilder.class))
		{
			IRefObjectReferenceCellBuilder referenceCellBuilder = referenceCellBuilderUse.getService();
			if (referenceCellBuilder == null)
			{
				return Collections.emptyList();
			}
			return Collections.singletonList(referenceCellBuilder.buildDetailCell(this._outOfScopeSTOParent));
		}
	}

	private static String createExceptionMessage(MDFObject parentArtifact)
	{
		// For example, {1} becomes the MOF class name and {2} the parent's UUID.
		String message = DESCRIPTION + " Details: {0} of type {1} (UUID: {2})";
		return MessageFormat.format(message, parentArtifact, parentArtifact.mdfGetClass().mdfGetMofName(),
				parentArtifact.getUUID());
	}

}
