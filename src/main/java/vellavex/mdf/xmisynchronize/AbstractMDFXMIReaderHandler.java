package vellavex.mdf.xmisynchronize;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Default abstract class for MDF XMI reader handlers. An individual handler can
 * add an {@link IStatus} to this class instance via {@link #addError(ReaderErrorType, IStatus)}
 * using an arbitrary type, however, this class limits the number of stati per
 * error type by {@link #maxErrorsPerType} to ensure that
 * not too many stati are added, especially for corrupted XMI files.
 *
 */
abstract public class AbstractMDFXMIReaderHandler extends DefaultHandler implements IMDFXMIReaderHandler
{
	/**
	 * Maximum number of errors per type that will be added to the handler
	 * status.
	 */
	private static Integer maxErrorsPerType = 50;

	/**
	 * Only types that got at least one error appear here, so an empty map means no error was
	 * reported.
	 */
	private Map<ReaderErrorType, List<IStatus>> errorsByType = new HashMap<>();

	/**
	 * Map of counts of overflowed errors.
	 */
	private Map<ReaderErrorType, Integer> overflowCounts = new HashMap<>();

	protected boolean _isConvertFromISO8601ToDate = false;

	protected Pattern _gsidPattern = Pattern.compile("gsid:([\\w]+)");
	
	public AbstractMDFXMIReaderHandler()
	{
		super();
	}

	@Override
	public IStatus getHandlerStatus()
	{
		// With no recorded errors the plain OK status is returned rather than an empty
		// MultiStatus.
		if (!errorsByType.isEmpty())
		{
			boolean errorOccurred = false;
			// Severity above WARNING means ERROR or CANCEL. One such child makes the whole status
			// ERROR, so the scan stops at the first.
			outerLoop:
			for (Map.Entry<ReaderErrorType, List<IStatus>> typeEntry : errorsByType.entrySet())
			{
				for (IStatus status : typeEntry.getValue())
				{
					if (status.getSeverity() > IStatus.WARNING)
					{
						errorOccurred = true;
						break outerLoop;
					}
				}
			}

			MultiStatus mStatus = new MultiStatus("vellavex.mdf", errorOccurred ? IStatus.ERROR : IStatus.WARNING,
					"Error(s) while reading content part of model file",
					null);
			// HashMap order, so the types come out in no fixed order.
			for (Map.Entry<ReaderErrorType, List<IStatus>> typeEntry : errorsByType.entrySet())
			{
				for (IStatus child: typeEntry.getValue())
				{
					mStatus.add(child);
				}

				Integer overflowCount = overflowCounts.get(typeEntry.getKey());
				if (overflowCount != null)
				{
					// Added right after that type's kept statuses, so the count reads as belonging
					// to them.
					mStatus.add(new Status(IStatus.WARNING, "vellavex.mdf", 0,
							MessageFormat.format("There are {0} additional errors of this type", overflowCount),
							null));
				}
			}

			return mStatus;
		}

		return Status.OK_STATUS;
	}

	@Override
	public void setConvertFromISO8601ToDate(boolean isConvertFromISO8601ToDate)
	{
		this._isConvertFromISO8601ToDate = isConvertFromISO8601ToDate;
	}

	protected void addError(ReaderErrorType type, IStatus status)
	{
		List<IStatus> typeList = errorsByType.get(type);
		if (typeList == null)
		{
			typeList = new ArrayList<>();
			errorsByType.put(type, typeList);
			typeList.add(status);
		}
		else
		{
			// Past the limit a status is dropped and only counted, so a corrupt file cannot flood
			// the result.
			if (typeList.size() > maxErrorsPerType)
			{
				Integer overflowCount = overflowCounts.get(type);
				if (overflowCount == null)
				{
					overflowCount = 0;
				}
				Integer newCount = Integer.valueOf(overflowCount.intValue() + 1);
				overflowCounts.put(type, newCount);
			}
			else
			{
				typeList.add(status);
			}
		}
	}

	protected String getXMIID(String xmiID)
	{
		// find() takes the first "gsid:" run anywhere in the string: "a gsid:ab_1-x" yields
		// "ab_1". Without a match this throws rather than returning null.
		Matcher matcher = _gsidPattern.matcher(xmiID);
		if (matcher.find())
		{
			return matcher.group(1);
		}

		throw new MDFRuntimeException("Could not parse xmiid: " + xmiID);
	}

	/**
	 * Error type.
	 *
	 */
	public enum ReaderErrorType
	{
		ILLEGAL_ARGUMENT,
		UNKNOWN_CLASS,
		ARTIFACT_CREATION,
		UNKNOWN_ID,
		DUPLICATE_ID,
		CORRUPT_XML;
	}
}
