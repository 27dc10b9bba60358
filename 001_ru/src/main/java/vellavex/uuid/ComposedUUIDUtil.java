package vellavex.uuid;

public class ComposedUUIDUtil {
}
