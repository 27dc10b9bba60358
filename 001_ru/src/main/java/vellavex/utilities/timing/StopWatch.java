package vellavex.utilities.timing;

public class StopWatch {
}
