package vellavex.utilities.collections;

public class UnmodifableMap<T, U> {
}
