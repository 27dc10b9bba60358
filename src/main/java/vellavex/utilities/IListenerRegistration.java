package vellavex.utilities;

/**
 * Die Registrierung eines Listeners; {@link #unregister()} meldet ihn wieder ab.
 */
public interface IListenerRegistration {

	void unregister();
}
