package vellavex.utilities.io;

public interface IOUtils {
}
