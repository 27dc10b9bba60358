package vellavex.mdf;

public class OSGiNLSResolver {
}
