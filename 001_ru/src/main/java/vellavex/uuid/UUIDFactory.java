package vellavex.uuid;

public class UUIDFactory {
}
