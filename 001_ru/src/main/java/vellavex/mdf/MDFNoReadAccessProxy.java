package vellavex.mdf;

public class MDFNoReadAccessProxy {
}
