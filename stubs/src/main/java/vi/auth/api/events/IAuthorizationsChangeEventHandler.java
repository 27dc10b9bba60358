/*
 * Stand-in for the maker's outside library vi.auth (authorization events); not the original code.
 */
package vi.auth.api.events;

/**
 * Implemented by an authority provider that tells listeners about changes of the authorizations.
 */
public interface IAuthorizationsChangeEventHandler
{
    void addAuthorizationsChangeListener(IAuthorizationsChangeListener listener);

    void removeAuthorizationsChangeListener(IAuthorizationsChangeListener listener);
}
