package vi.mdf.nodsl.modeling.internal.authority;

/**
 * Read access check without the shortcut for inactive rights management: answers from the
 * rights cache of the object (filled on first use), as the framework itself needs it.
 */
public interface IInternalAccessRestricted
{
	/**
	 * Read access to the object as a whole.
	 */
	boolean internalHasReadAccess();

	/**
	 * Read access to the named attribute of the object.
	 */
	boolean internalHasReadAccess(String attribute);
}
