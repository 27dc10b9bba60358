package vellavex.uuid;

public class ComposedUUID {
}
