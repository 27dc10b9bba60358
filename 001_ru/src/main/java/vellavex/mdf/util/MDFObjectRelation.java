package vellavex.mdf.util;

public class MDFObjectRelation {
}
