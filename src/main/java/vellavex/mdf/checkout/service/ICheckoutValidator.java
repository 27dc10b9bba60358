package vellavex.mdf.checkout.service;

/**
 * A validation run on the next checkout, registered for one checkout only.
 */
public interface ICheckoutValidator {
}
