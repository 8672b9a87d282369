package com.torrotix.anthill3.domain.triggercode;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.UnableToConvertException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

/**
 *  Unique identifier for things that can be triggered.
 *  For example:
 *   - Workflow can be triggered through the UI.
 *   - Job can be triggered through the HTTP request.
 *   This identifier provides the HTTP trigger (job)
 *   with the ability to refer to trigger codes
 *   without exposing Anthill objects.
 */
public class TriggerCode extends AbstractPersistent {
    /**
     * The owner is stored only as a handle, so a trigger code can be shared, for example in an
     * HTTP trigger URL, without exposing the owner object itself.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     *  Converts between string and object forms of TriggerCode.
     */
    public static class TriggerCodeItemMarshallingStrategy 
    implements ItemMarshallingStrategy<TriggerCode> {
        /** 
         *  @see com.torrotix.commons.util.xml.ItemMarshallingStrategy#convertToString(Object)
         */
        public String convertToString(TriggerCode o) {
            // A null trigger code marshals to the empty string, not to null.
            if (o != null) {
                return o.getCode();
            }
            return "";
        }
        
        /** 
         *  @see com.torrotix.commons.util.xml.ItemMarshallingStrategy#convertToObject(
         *      java.lang.Class, 
         *      java.lang.String)
         */
        public TriggerCode convertToObject(Class<TriggerCode> convertTo, String value) 
        throws MarshallingException, UnableToConvertException, ClassNotFoundException{
            try {
                // Needs a current UnitOfWork, because the factory resolves the code through it.
                return  TriggerCodeFactory.getInstance().restoreForCode(value);
            }
            catch (PersistenceException e) {
                // Persistence failures are rethrown as MarshallingException so that callers only
                // see the exceptions this interface declares.
                MarshallingException ex = new MarshallingException(e.toString(), e);
                throw ex;
            }
        }
    }

    //--------------------------------------
    // Class and Instance Variables
    //--------------------------------------
    private static final SecureRandom sr = new SecureRandom();
    private static final String randomSalt = "REPLACE_WITH_SALT";
    
    protected String code;
    protected Handle ownerHandle;
    private transient Triggerable owner;
    
    //--------------------------------------
    // Constructors
    //--------------------------------------
    /**
     *  Creates a trigger code with a newly generated code.
     */
    public TriggerCode(Handle ownerHandle) 
    throws NoSuchAlgorithmException {
        // Passes true because this is a new entity; the constructor that takes an existing code
        // passes false.
        super(true);
        
        // The owner's class is checked up front, so the cast in getOwner cannot fail later. A null
        // handle throws NullPointerException here.
        if (!Triggerable.class.isAssignableFrom(ownerHandle.getTargetClass())) {
            throw new IllegalArgumentException("TriggerCode owner must be Triggerable: "
                    + ownerHandle.getTargetClass());
        }
        this.ownerHandle = ownerHandle;
        
        byte[] randomBytes;
        // All code generation runs under one lock on the shared generator, so concurrent
        // constructions are serialized.
        synchronized (sr) {
            // Generate a random 256 bit number
            randomBytes = new byte[256 / Byte.SIZE];
            // 256 / 8 gives 32 random bytes.
            sr.nextBytes(randomBytes);
            
            // SHA-1 hash of salt + randomBytes + object's hash code
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try {
                digest.update(randomSalt.getBytes("US-ASCII"));
                digest.update(randomBytes);
                // This instance's hash code is mixed in as decimal text after the salt and the
                // random bytes.
                digest.update(String.valueOf(hashCode()).getBytes("US-ASCII"));
                
                // Convert to HEX to use in URL
                // Result is 160 bits encoded as 40 HEX characters.
                code = new String(Hex.encodeHex(digest.digest()));
            }
            catch (UnsupportedEncodingException impossible) {
                // US-ASCII is always supported
                throw new AssertionError(impossible);
            }
        }
    }
    
    /**
     *  Creates a trigger code with the given code.
     */
    public TriggerCode(Handle ownerHandle, String code) {
        // Used when loading or importing an existing code. The code is taken as given, with no
        // format check.
        super(false);
        
        if (!Triggerable.class.isAssignableFrom(ownerHandle.getTargetClass())) {
            throw new IllegalArgumentException("TriggerCode owner must be Triggerable: "
                    + ownerHandle.getTargetClass());
        }
        this.ownerHandle = ownerHandle;
        this.code = code;
    }

    //--------------------------------------
    // Methods
    //--------------------------------------
    public String getCode() {
        return code;
    }
    
    /**
     *  @return The Triggerable referred to by this code.
     */
    public Triggerable getOwner() {
        // owner is transient, so after deserialization it is resolved again from ownerHandle on
        // the first call.
        if (owner == null) { 
            owner = (Triggerable)ownerHandle.dereference();
        }
        return owner;
    }
}
