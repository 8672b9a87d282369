/*
 * Asks the server to stop by creating AnthillServer's shutdown file, and warns on stderr if the
 * file already exists.
 */
package com.torrotix.anthill3.main.server;

public final class AnthillServerShutdown {

    public static void main(String[] args) 
    throws Exception {
        if (! AnthillServer.SHUTDOWN_FILE.createNewFile()) {
            System.err.println(
                    "Shutdown file is present! Is the server running?");
        }
    }
    
    private AnthillServerShutdown() {}
}
