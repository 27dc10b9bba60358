/*
 * Signals that an object may not be reused, and supplies info data about it. The constructor
 * records the object and its UUID. buildException pairs it with the localized message. Title and
 * description are localized strings, and the description uses the same key as the message.
 * getDetailCells asks an optional OSGi service for one detail cell describing the object.
 */
package vellavex.mdf.exception;

import vellavex.log.Log;
import vellavex.utilities.service.OSGiServiceUse;
import vellavex.utilities.service.OptionalOSGiServiceUse;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.Collections;

import lombok.SneakyThrows;

import ru.jallezo.mdf.ext.MDFObject;

import vi.info.model.IDetailCell;
import vi.info.model.IInfoDataProvidingException;
import vi.info.model.IRefObjectReferenceCellBuilder;

public class MDFReuseRelativeRevisionNotAllowedException extends MDFRuntimeException
		implements IInfoDataProvidingException
{
	private static final long serialVersionUID = 8940315409334534968L;

	/**
	 * The MDFObject to reuse.
	 */
	private MDFObject _mdfObjectToReuse;

	/**
	 * Copied at construction, so getUuid still returns the UUID the object had when the exception
	 * was created.
	 */
	private String _uuid;

	public MDFReuseRelativeRevisionNotAllowedException(String s, MDFObject mdfObject)
	{
		super(s);
		this._mdfObjectToReuse = mdfObject;
		// mdfObject must not be null, or construction fails here with a NullPointerException.
		this._uuid = mdfObject.getUUID();
	}

	/**
	 * This method tries to create an
	 * {@link MDFReuseRelativeRevisionNotAllowedException}.
	 * 
	 * @param mdfObject The MDFObject to Reuse
	 * @return The {@link MDFReuseRelativeRevisionNotAllowedException}
	 */
	public static MDFReuseRelativeRevisionNotAllowedException buildException(MDFObject mdfObject)
	{
		String s = getExceptionMessage();
		MDFReuseRelativeRevisionNotAllowedException exception = new MDFReuseRelativeRevisionNotAllowedException(s,
				mdfObject);
		return exception;
	}

	/**
	 * This static method is used by {@link #buildException(MDFObject)}.
	 * 
	 * @return The message to display in the Exception.
	 */
	public static String getExceptionMessage()
	{
		return Messages.getString("MDFReuseRelativeRevisionNotAllowedException.message");
	}

	public String getUuid()
	{
		return this._uuid;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle()
	{
		return Messages.getString("MDFReuseRelativeRevisionNotAllowedException.title");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription()
	{
		return Messages.getString("MDFReuseRelativeRevisionNotAllowedException.message");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SneakyThrows
	public Collection<IDetailCell> getDetailCells()
	{
		// The outer catch logs anything thrown while getting the service, building the cell or
		// closing the service use, instead of letting it escape.
		try
		{
			try (OSGiServiceUse<IRefObjectReferenceCellBuilder> serviceUse = new OptionalOSGiServiceUse<>(
					this.getClass(), IRefObjectReferenceCellBuilder.class))
			{
				IRefObjectReferenceCellBuilder service = serviceUse.getService();
				if (service != null)
				{
					IDetailCell detailCell = service.buildDetailCell(this._mdfObjectToReuse);

					return Collections.singletonList(detailCell);
				}
			}
		}
		catch (Exception e)
		{
			Log.logException("", e);
		}
		// Reached when the service is absent or any step failed, so callers get null rather than
		// an empty collection.
		return null;
	}
}
