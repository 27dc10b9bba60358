package vellavex.utilities.concurrent;

public class BooleanThreadLocal {
}
