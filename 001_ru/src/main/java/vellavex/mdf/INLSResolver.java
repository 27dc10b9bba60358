package vellavex.mdf;

public interface INLSResolver {
}
