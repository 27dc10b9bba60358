package vellavex.utilities.collections;

public class ArrayUtilities {
}
