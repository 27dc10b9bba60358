/*
 * Stand-in for the maker's outside library vi.auth (authorization events); not the original code.
 */
package vi.auth.api.events;

/**
 * Kind of change of the authorizations.
 */
public enum AuthorizationChangeEventEnum
{
    /** The result of the whitelist check changed. */
    WHITELISTCHECK
}
