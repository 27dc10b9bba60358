package vellavex.mdf;

public interface ITimeSliceReservation {
}
