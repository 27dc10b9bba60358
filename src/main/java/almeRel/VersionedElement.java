package almeRel;

/**
 * Version state of an object as kept in its status flags: checked out, newest revision.
 */
public interface VersionedElement
{
	/**
	 * Setters only. Reading these states is not part of this interface.
	 */
	void setCheckoutStatus(boolean checkedOut);

	void setNewestRevisionStatus(boolean newestRevision);
}
