package vi.mdf.nodsl.modeling.internal.iterator;

/**
 * An iterable over a set of elements: it gives each element once.
 *
 * @param <T> the type of the elements
 */
public interface IIterableWithSet<T> extends Iterable<T>
{
}
