package vellavex.utilities.classloader;

public class AdditionalBundleClassLoader {
}
