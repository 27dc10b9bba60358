package vellavex.utilities;

public interface IListenerRegistration {
}
