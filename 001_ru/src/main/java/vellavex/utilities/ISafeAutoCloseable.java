package vellavex.utilities;

public interface ISafeAutoCloseable {
}
