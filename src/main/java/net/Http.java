package net;

/**
 * The launcher's HTTP calls. {@link #server} is the one setting that points every server address
 * the code names (the API base, update.example, update.launcher.example) at one machine.
 */
public final class Http {
    /** Where the cloud, update and sample servers answer; the system property launcher.server overrides it. */
    public static volatile String server = System.getProperty("launcher.server", "http://127.0.0.1:8765");

    /** Maps an address on one of the named servers onto {@link #server}; other addresses stay. */
    public static String url(String address) {
        for (String host : new String[] {"https://update.launcher.example", "https://update.example"}) {
            if (address.startsWith(host + "/")) return server + address.substring(host.length());
        }
        return address.startsWith("/") ? server + address : address;
    }
}
