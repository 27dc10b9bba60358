package vellavex.utilities.collections;

public class IntCollection {
}
