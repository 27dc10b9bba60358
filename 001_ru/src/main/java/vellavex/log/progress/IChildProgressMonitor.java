package vellavex.log.progress;

public interface IChildProgressMonitor {
}
