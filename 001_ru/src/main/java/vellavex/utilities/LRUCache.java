package vellavex.utilities;

public class LRUCache<T, U> {
}
