package ru.jallezo.mdf.ext;

import java.util.Date;

/**
 * Value of the metamodel's primitive type SimpleDate: a point in time, kept as milliseconds since
 * the epoch like {@link Date}.
 */
public class SimpleDate extends Date
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param time milliseconds since 1970-01-01 00:00:00 GMT
	 */
	public SimpleDate(final long time)
	{
		super(time);
	}
}
