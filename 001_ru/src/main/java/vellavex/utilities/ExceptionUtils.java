package vellavex.utilities;

public class ExceptionUtils {
}
