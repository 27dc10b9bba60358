/*
 * Stand-in for the maker's outside library vi.auth (authorization events); not the original code.
 */
package vi.auth.api.events;

/**
 * Event sent when authorizations change.
 */
public interface IAuthorizationChangeEvent
{
    AuthorizationChangeEventEnum getType();
}
