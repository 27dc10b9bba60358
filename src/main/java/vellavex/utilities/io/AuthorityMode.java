package vellavex.utilities.io;

/**
 * How the rights management acts while a model file is read.
 */
public enum AuthorityMode
{
	/** No rights are checked. */
	DISABLED,
	/** Rights are checked; an element the user may not create is skipped and reading goes on. */
	ENABLED_CONTINUE_ON_RESTRICTION
}
