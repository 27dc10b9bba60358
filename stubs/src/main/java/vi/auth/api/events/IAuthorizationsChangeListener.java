/*
 * Stand-in for the maker's outside library vi.auth (authorization events); not the original code.
 */
package vi.auth.api.events;

/**
 * Receives the authorization change events of an {@link IAuthorizationsChangeEventHandler}.
 */
public interface IAuthorizationsChangeListener
{
    void receiveAuthorizationsChangedEvent(IAuthorizationChangeEvent event);
}
