package vellavex.utilities.collections;

public class NonUniqueValueMultiValueMap<T, U> {
}
