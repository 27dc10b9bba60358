package vellavex.utilities.async;

public class AsyncUtil {
}
