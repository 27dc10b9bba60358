package vellavex.mdf;

public class CommonCoreConstants {
}
