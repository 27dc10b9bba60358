package vellavex.mdf;

public interface ICloneEnvironment {
}
