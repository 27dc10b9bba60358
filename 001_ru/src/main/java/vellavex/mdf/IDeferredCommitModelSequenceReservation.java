package vellavex.mdf;

public interface IDeferredCommitModelSequenceReservation {
}
