/*
 * Sends one instant message through the Yahoo IM service singleton, using recipients and a
 * template body set earlier. When execute runs and the command is not aborted, it renders the body
 * to text and passes it to the service with a copy of the recipients. Both the setter and the
 * getter copy the array, so no outside code shares the command's array. Every exception raised
 * while sending, including from missing recipients or body, comes back as a CommandException.
 */
package com.torrotix.anthill3.command.publishers.yahooimnotifier;

import com.torrotix.anthill3.services.im.yahoo.YahooImService;
import com.torrotix.anthill3.services.template.TemplateApplication;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Set;

public class SendYahooImCommand extends Command {
    /**
     * Serial version identifier
     */
    private static final long serialVersionUID = 1447709862379768310L;

    private String[] recipientArray;
    
    private TemplateApplication body;
    
    public SendYahooImCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * set the array of recipients
     * 
     * @param recipientArray
     */
    public void setRecipientArray(String[] recipientArray) {
        // Copies the array so the caller can reuse or change its own array without affecting this
        // command.
        this.recipientArray = recipientArray == null ? null : recipientArray.clone();
    }

    /**
     * @return a list of recipients
     */
    public String[] getRecipientArray() {
        // A fresh copy is returned each time; this needs a non-null recipient array to have been
        // set.
        return recipientArray.clone();
    }
    
    /**
     * @return the body
     */
    public TemplateApplication getBody() {
        return body;
    }

    /**
     * @param body the body to set
     */
    public void setBody(TemplateApplication body) {
        this.body = body;
    }
    
    /**
     * Method from Command.
     * Executes this command.
     * 
     * @throws CommandException
     */
    public Object execute() throws CommandException {
        try {
            YahooImService service = YahooImService.getInstance();
            
            // A command aborted before execute reaches this point sends nothing and still returns
            // null.
            if (!isAborted()) {
                service.sendMessage(getRecipientArray(),
                                    getBody().getString());
            }
        }
        catch(Exception e){
            // The message text is kept and the original exception stays attached as the cause.
            throw new CommandException(e.getMessage(), e);
        }
        
        return null;
    }
}
