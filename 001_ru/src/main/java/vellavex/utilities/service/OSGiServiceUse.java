package vellavex.utilities.service;

/**
 * Die Benutzung eines OSGi-Dienstes fuer kurze Zeit: getService liefert den Dienst (oder null),
 * close gibt ihn wieder frei.
 */
public abstract class OSGiServiceUse<T> implements IShortTermedServiceUse<T> {
}
