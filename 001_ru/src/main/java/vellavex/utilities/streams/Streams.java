package vellavex.utilities.streams;

public class Streams {
}
