/*
 * A JDK InetAddressResolverProvider that answers the names in HOSTS with ADDRESS and sends every
 * other forward lookup, and all reverse lookups, to the built-in resolver taken from the
 * Configuration. The JDK finds the provider through its service registration and calls get once,
 * and the returned resolver then serves every name lookup in the JVM.
 */
package de.bririvan.com_manager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Points the Microsoft host names that the O365 code calls at this machine, where the O365
 * stand-in listens; every other name goes to the JDK's own resolver. Registered for the test
 * class path in META-INF/services, so the product code calls its hosts unchanged.
 */
public class StandInHostsResolver extends InetAddressResolverProvider {

    static final Set<String> HOSTS = Set.of("login.microsoftonline.com", "graph.microsoft.com");
    static final String ADDRESS = "127.0.0.1";

    @Override
    public InetAddressResolver get(Configuration configuration) {
        InetAddressResolver builtin = configuration.builtinResolver();
        return new InetAddressResolver() {
            @Override
            public Stream<InetAddress> lookupByName(String host, LookupPolicy policy) throws UnknownHostException {
                // The match ignores case because the name is lowercased first and the HOSTS
                // entries are lowercase.
                if (HOSTS.contains(host.toLowerCase())) {
                    // getByAddress keeps the requested name on the returned address, so that
                    // address reports the original host name rather than the literal; parsing the
                    // literal ADDRESS does not go through this resolver.
                    return Stream.of(InetAddress.getByAddress(host, InetAddress.getByName(ADDRESS).getAddress()));
                }
                return builtin.lookupByName(host, policy);
            }

            @Override
            public String lookupByAddress(byte[] addr) throws UnknownHostException {
                return builtin.lookupByAddress(addr);
            }
        };
    }

    @Override
    public String name() {
        return "stand-in hosts";
    }
}
