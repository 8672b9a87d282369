package com.torrotix.anthill3.domain.agent;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.commons.util.ObjectUtil;

import java.security.GeneralSecurityException;

/**
 * {@link PropertyValue} subclass that represents the data for one agent property.
 */
public class AgentPropertyValue
        extends PropertyValue {
    /*\
    |*|  ==  Static Fields  =================================================================
    \*/

    private static final long serialVersionUID = 1L;

    /*\
    |*|  ==  Elements  ======================================================================
    \*/
    
    // fields (persisted)
    private boolean serverOverride;
    
    /*\
    |*|  ==  Constructors  ==================================================================
    \*/
    /**
     * New instance.
     * 
     * @param value the property value String.
     * @param serverOverride if this property is a server override.
     */
    public AgentPropertyValue(String value, boolean serverOverride) {
        super(value, false);
        this.serverOverride = serverOverride;
    }

    /**
     * New instance.
     * 
     * @param value The property value String.
     * @param encrypted {@code true} if the given value is already encrypted.
     * @param secure {@code true} if the value is secure.
     * @param serverOverride if this property is a server override.
     * @throws GeneralSecurityException when the value could not be encrypted.
     */  
    public AgentPropertyValue(String value, boolean encrypted, boolean secure, boolean serverOverride)
            throws GeneralSecurityException {
        super(value, encrypted, secure);
        this.serverOverride = serverOverride;
    }

    /**
     * Used by withValue. serverOverride stays at its default of false.
     */
    protected AgentPropertyValue(String value, Handle reference, boolean secure) {
        super(value, reference, secure);
    }
    
    /*\
    |*|  ==  Methods  ========================================================================
    \*/
    
    public boolean isServerOverride() {
        return this.serverOverride;
    }
    
    public void setServerOverride(boolean serverOverride) {
        if (this.serverOverride != serverOverride) {
            this.serverOverride = serverOverride;
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        // assume false
        boolean result = false;
        
        // check for comparison with the same class
        if (obj instanceof AgentPropertyValue) {
            // check this APV's elements against those of the other APV
            AgentPropertyValue apv = (AgentPropertyValue) obj;
            // Equality uses only value, secure and serverOverride, the same three traits hashCode
            // combines. Adding a trait to one method requires adding it to the other.
            result = ObjectUtil.isEqual(this.getValue(), apv.getValue())
                    && (this.isSecure() == apv.isSecure())
                    && (this.isServerOverride() == apv.isServerOverride());
        }
        
        // return the equality result
        return result;
    }
    
    /**
     * Worked example: value null, both flags false gives 13*31=403, +0=403, *31=12493,
     * +1237=13730, *13=178490, +1237=179727. Larger values wrap silently in int arithmetic.
     */
    @Override
    public int hashCode() {
        // initialize the result
        int hashCode = 13;
        
        // combine the traits
        // - the 'value' string, null-safe
        hashCode *= 31;
        hashCode += (this.getValue() == null) ? 0 : this.getValue().hashCode();
        // - the 'secure' flag
        hashCode *= 31;
        hashCode += Boolean.valueOf(this.isSecure()).hashCode();
        // - the 'serverOverride' flag
        hashCode *= 13;
        hashCode += Boolean.valueOf(this.isServerOverride()).hashCode();
        
        // return the hash code value
        return hashCode;
    }
    
    @Override
    public AgentPropertyValue withValue(String value) {
        // The copy keeps the reference and the secure flag, but starts with serverOverride false.
        return new AgentPropertyValue(value, this.reference, super.secure);
    }
}
