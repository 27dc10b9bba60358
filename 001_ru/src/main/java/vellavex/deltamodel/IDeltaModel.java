package vellavex.deltamodel;

public interface IDeltaModel {
}
