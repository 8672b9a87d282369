/*
 * Collects the non-loopback addresses on all of this host's network interfaces into one set, and
 * wraps socket lookup failures in a CommandException.
 */
package com.torrotix.anthill3.command.inet;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gets all of the non-loopback IP addresses for this host agent.
 */
public class GetInetAddressesCommand extends Command {

    private static final long serialVersionUID = 1L;
    
    
    public GetInetAddressesCommand(Set<String> secureValues) {
        super(secureValues);
    }
    
    /**
     * @see com.torrotix.command.Command#execute()
     */
    @Override
    public Set<InetAddress> execute() throws CommandException {
        try {
            // A set, so an address reported by more than one interface appears once; a host with
            // only loopback addresses yields an empty set.
            Set<InetAddress> result = new HashSet<InetAddress>();
            
            // Interfaces are not checked for being up, so addresses on inactive interfaces are
            // included; lookup failures arrive as SocketException, an IOException.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface i : interfaces) {
                List<InetAddress> addresses = Collections.list(i.getInetAddresses());
                for (InetAddress a : addresses) {
                    // Only loopback addresses are dropped; link-local and IPv6 addresses are kept.
                    if (!a.isLoopbackAddress()) {
                        result.add(a);
                    }
                }
            }
            
            return result;
        }
        catch (IOException e) {
            // The original exception is kept as the cause.
            throw new CommandException(e.getMessage(), e);
        }
    }
}
