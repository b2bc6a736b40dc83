/*
 * Treats a host and port as an AxolotlAddress, passing both to the superclass and keeping its own
 * fields for equality, hashing and the "host:port" text form.
 */
package session;

import org.whispersystems.libaxolotl.AxolotlAddress;

public class HostPort extends AxolotlAddress {

    private final String host;
    private final int port;

    public HostPort(String host, int port) {
        super(host, port);
        this.host = host;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        if (!(object instanceof HostPort)) return false;

        HostPort other = (HostPort)object;
        // A null host throws NullPointerException here and in hashCode.
        return this.host.equals(other.host) && this.port == other.port;
    }

    @Override
    public int hashCode() {
        // Equal host and port give equal hashes, which matches equals. For example, port 5 XORs
        // the host's string hash with 5.
        return host.hashCode() ^ port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
