package vi.mdf.nodsl.modeling.internal.autolock;

/**
 * Marks model objects whose changes take the missing locks and check-out states implicitly
 * (AutoLockState collects them while a change runs with ignored check-in states and locks).
 */
public interface IAutoLockable
{
}
