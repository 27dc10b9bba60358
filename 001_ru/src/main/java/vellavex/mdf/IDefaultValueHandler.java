package vellavex.mdf;

public interface IDefaultValueHandler {
}
