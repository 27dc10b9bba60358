package vellavex.utilities.database;

public class DynamicLoadInfo {
}
