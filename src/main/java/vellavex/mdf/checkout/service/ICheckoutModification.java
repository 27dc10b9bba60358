package vellavex.mdf.checkout.service;

/**
 * A change of the next checkout, registered for one checkout only.
 */
public interface ICheckoutModification {
}
