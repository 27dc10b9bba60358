/*
 * Memory high watermark bound to one outermost package. handleOutOfMemory, the hook it overrides,
 * notifies each IMDFHighWatermarkReachedHandler found as an OSGi service and then always throws
 * MDFOutOfMemoryException with the used and maximum heap in megabytes. Instances come from
 * getInstance, which returns null when the watermark is switched off by a system property. The
 * package reference can be replaced later, and whether one is set decides isStillValid.
 */
package ru.jallezo.mdf.impl.memory;

import vellavex.mdf.MDFActivator;

import com.elredor.generalStore.model.MDFOutOfMemoryException;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.text.MessageFormat;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.memory.IMDFHighWatermarkReachedHandler;
import vi.mdf.nodsl.modeling.memory.IMDFMemoryHighWatermark;
import vi.mdf.nodsl.modeling.util.memory.AbstractMemoryHighWatermark;

public class MDFMemoryHighWatermark extends AbstractMemoryHighWatermark implements IMDFMemoryHighWatermark {

	private MDFOutermostPackage _outermostPackage;

	protected MDFMemoryHighWatermark(MDFOutermostPackage outermostPackage) {
		this._outermostPackage = outermostPackage;
	}
	
	@Override
	protected void handleOutOfMemory() {
		try {
			// When no activator default is set, the handler lookup is skipped and only the
			// out-of-memory exception below is thrown.
			if(MDFActivator.getDefault() != null) {
				BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
				// A null filter matches every registered handler, and a null result means there
				// are none. The checked InvalidSyntaxException is rethrown as an unchecked
				// MDFRuntimeException.
				Collection<ServiceReference<IMDFHighWatermarkReachedHandler>> serviceReferences = bundleContext.getServiceReferences(IMDFHighWatermarkReachedHandler.class, null);
				if(serviceReferences != null) {
					for(ServiceReference<IMDFHighWatermarkReachedHandler> serviceReference :serviceReferences) {
						IMDFHighWatermarkReachedHandler handler = bundleContext.getService(serviceReference);
						// Handlers run on this thread before the exception is thrown. A handler
						// that throws stops the loop, and its exception propagates instead of the
						// out-of-memory one.
						handler.highWatermarkReached(this);
					}
				}
			}
		} catch (InvalidSyntaxException e) {
			throw new MDFRuntimeException("Could not initialize structure sync service", e);
		}
		
		Runtime runtime = Runtime.getRuntime();
		// Dividing bytes by 1048576 (1024*1024) gives whole megabytes, rounded down. For example,
		// 536870912 bytes in use are reported as 512.
		long usedHeap = (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
		long maxHeap = runtime.maxMemory() / 1048576;
		throw new MDFOutOfMemoryException(MessageFormat.format("Not enough free memory to create artifact! Currently used: {0} of {1} [mb]", usedHeap, maxHeap));
	}

	@Override
	public MDFOutermostPackage getOutermostPackage() {
		return this._outermostPackage;
	}

	@Override
	public boolean isStillValid() {
		// Valid exactly while a package is set, so setOutermostPackage(null) makes the watermark
		// invalid.
		if (this._outermostPackage != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Factory method. Returns null if the memory high watermark is disabled.
	 */
	public static MDFMemoryHighWatermark getInstance(MDFOutermostPackage outermostPackage) {
		// The flag is read once, when the class is initialized, so changing the property later has
		// no effect here. isDisabled, by contrast, reads the property again on each call.
		if(MEMORY_HIGH_WATERMARK_DISABLED) {
			return null;
		} 
		
		return new MDFMemoryHighWatermark(outermostPackage);
	}
	
	public static boolean isDisabled() {
		// Defaults to false when the property is unset, so the watermark is on unless
		// "disableMemoryHighWatermark" is explicitly set to "true".
		return Boolean.parseBoolean(System.getProperty("disableMemoryHighWatermark", Boolean.FALSE.toString()));
	}
	
	private static final boolean MEMORY_HIGH_WATERMARK_DISABLED = isDisabled();

	@Override
	public void setOutermostPackage(MDFOutermostPackage outermostPackage) {
		this._outermostPackage = outermostPackage;
	}
}
