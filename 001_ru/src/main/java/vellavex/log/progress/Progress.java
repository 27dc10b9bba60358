package vellavex.log.progress;

public class Progress {
}
