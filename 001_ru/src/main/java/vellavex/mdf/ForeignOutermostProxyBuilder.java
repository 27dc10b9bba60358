package vellavex.mdf;

public class ForeignOutermostProxyBuilder {
}
