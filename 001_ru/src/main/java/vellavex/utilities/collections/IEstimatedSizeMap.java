package vellavex.utilities.collections;

public interface IEstimatedSizeMap<T, U> {
}
