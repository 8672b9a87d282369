package com.torrotix.anthill3.services.im.xmpp;

/**
 * Thread class responsible for checking for periods of inactivity 
 */
class XmppDisconnectThread extends Thread{

    private final XmppImServiceServer service;
    
    /**
     * Constructor  
     */
    XmppDisconnectThread(XmppImServiceServer service) {
        this.service = service;
        this.setName("XMPP IM Disconnect Monitor");
    }
    
    /**
     * Getter for the XMPP IM Service 
     * @return
     */
    private XmppImServiceServer getService() {
        return this.service;
    }
    
    @Override
    public void run() {
        boolean abort = false;
        
        while (!abort) {
            // sleep
            try {
                // Wakes every 300,000 ms (1000 * 60 * 5, five minutes) to check for inactivity.
                Thread.sleep(1000 * 60 * 5);
            }
            catch(InterruptedException ie) {
                // An interrupt still lets the inactivity check below run once before the loop
                // exits.
                abort = true;
            }
            
            // check for inactivity
            if (getService() != null) {
                // The session is ended only when no message is being sent at the moment of waking.
                if (!getService().isSendingMessage()) {
                    getService().endSession();
                }
            }
            
            // this handles a race condition where the thread is interrupted 
            // right before the abort on the sleep call 
            if (isInterrupted()) {
                abort = true;
            }
        }
    }
}
