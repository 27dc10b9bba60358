package vellavex.mdf.scope;

import ru.jallezo.mdf.ext.INotifyingAccessFilter;

/**
 * Access filter that hides the objects outside the scope being defined while the scope definition
 * mode is on.
 */
public interface IScopeFilter extends INotifyingAccessFilter
{
}
