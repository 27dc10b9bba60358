package vellavex.mdf.checkout.service;

public interface ICheckoutModification {
}
