package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.commons.util.ObjectUtil;

import java.util.Collection;
import java.util.Map;

public class ScriptedNotificationRecipientGenerator extends NotificationRecipientGenerator {
    /**
     * Serializable
     */
    private static final long serialVersionUID = -80736825856618572L;

    /**
     * Lets the script name security classes such as User without qualifying them.
     */
    private static final String[] SCRIPT_IMPORTS = {"com.torrotix.anthill3.domain.security"};
    
    String script = null;

    /**
     * Constructor for creation
     */
    public ScriptedNotificationRecipientGenerator() {
        super(true);
    }
    
    /**
     * Constructor for restoring
     * 
     * @param isNew whether the object is new
     */
    ScriptedNotificationRecipientGenerator(boolean isNew) {
        super(isNew);
    }

    public NotificationRecipient[] determineRecipientArrayFor(Map<String, Object> context) {
        // The context map becomes the script's variable binding.
        Object result = ScriptEvaluator.evaluate(getScript(), getLanguage(), context, SCRIPT_IMPORTS);
        // A collection must hold only recipients, otherwise toArray throws ArrayStoreException.
        if (Collection.class.isInstance(result)) {
            result = ((Collection) result).toArray(new NotificationRecipient[0]);
        }
        else if (NotificationRecipient.class.isInstance(result)) {
            result = new NotificationRecipient[] { (NotificationRecipient) result };
        }
        // Any other result is cast as is, so the script must otherwise return a
        // NotificationRecipient array or null.
        return (NotificationRecipient[]) result;
    }

    /**
     *  Getter for the script property.
     *  @return the current value of the script property
     */
    public String getScript() {
        return this.script;
    }


    /**
     * Setter for the script property.
     * @param script the new script value
     */
    public void setScript(String script) {
        // Setting an equal script, including null to null, leaves the object clean.
        if (!ObjectUtil.isEqual(this.script, script)) {
            setDirty();
            this.script = script;
        }
    }
    
    public String getLanguage() {
        return "beanshell";
    }
}
