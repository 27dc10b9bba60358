package vellavex.utilities;

public class Convert {
}
