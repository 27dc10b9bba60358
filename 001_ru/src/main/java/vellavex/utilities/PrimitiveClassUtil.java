package vellavex.utilities;

public class PrimitiveClassUtil {
}
