package com.torrotix.anthill3.command.publishers.msnnotifier;

import com.torrotix.anthill3.services.im.msn.MsnImService;
import com.torrotix.anthill3.services.template.TemplateApplication;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Command that sends an MSN instant message
 */
public class SendMsnImCommand extends Command {
    /**
     * Serial version identifier
     */
    private static final long serialVersionUID = -566955457416776747L;

    private String[] recipientArray;
    
    private TemplateApplication body;
    
    public SendMsnImCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * set the list of recipients
     * 
     * @param recipientArray
     */
    public void setRecipientArray(String[] recipientArray) {
        this.recipientArray = recipientArray == null ? null : recipientArray.clone();
    }

    /**
     * @return a list of recipients
     */
    public String[] getRecipientArray() {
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
            MsnImService service = MsnImService.getInstance();
            
            if (!isAborted()) {
                service.sendMessage(getRecipientArray(),
                                    getBody().getString());
            }
        }
        catch(Exception e){
            throw new CommandException(e.getMessage(), e);
        }
        
        return null;
    }
}
