package vellavex.uuid;

public class ComposedUUIDParser {
}
