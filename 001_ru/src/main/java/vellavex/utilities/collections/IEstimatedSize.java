package vellavex.utilities.collections;

public interface IEstimatedSize {
}
