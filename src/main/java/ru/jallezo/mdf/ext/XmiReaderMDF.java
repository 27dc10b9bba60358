package ru.jallezo.mdf.ext;

import java.io.InputStream;

/**
 * Reads an XMI document into an outermost package.
 */
public interface XmiReaderMDF
{
	void read(MDFOutermostPackage outermostPackage, String location);

	void read(MDFOutermostPackage outermostPackage, InputStream inputStream);
}
