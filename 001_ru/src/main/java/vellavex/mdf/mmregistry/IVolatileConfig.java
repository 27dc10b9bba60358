package vellavex.mdf.mmregistry;

public interface IVolatileConfig {
}
