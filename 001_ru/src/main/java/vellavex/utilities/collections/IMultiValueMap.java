package vellavex.utilities.collections;

public interface IMultiValueMap<T, U> {
}
