package vellavex.uuid;

public class ComposedUUIDWrapper {
}
