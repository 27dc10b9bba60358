package vellavex.utilities.collections;

import java.util.Map;

/**
 * Eine Map, die ihre Groesse schaetzen kann, ohne ihren Inhalt zu laden.
 */
public interface IEstimatedSizeMap<K, V> extends Map<K, V>, IEstimatedSize {
}
