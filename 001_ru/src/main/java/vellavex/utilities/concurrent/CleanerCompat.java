package vellavex.utilities.concurrent;

public class CleanerCompat {
}
