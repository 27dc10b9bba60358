package vellavex.utilities.service;

public class OSGiServiceUse<T> {
}
