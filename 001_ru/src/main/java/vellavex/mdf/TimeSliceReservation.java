package vellavex.mdf;

public class TimeSliceReservation {
}
