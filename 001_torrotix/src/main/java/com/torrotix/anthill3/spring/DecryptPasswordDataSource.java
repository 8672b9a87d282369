/*
 * Extends the DBCP connection pool so the configured password is decrypted before the pool stores
 * it, and so a Properties object is merged into the pool's connection properties.
 */
package com.torrotix.anthill3.spring;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;

public class DecryptPasswordDataSource extends BasicDataSource {
    @Override
    public void setPassword(String password) {
        String decryptPassword = null;
        try {
            decryptPassword = CryptStringUtil.decrypt(password);
        } 
        catch (GeneralSecurityException e) {
            // Rethrowing unchecked stops configuration rather than passing on an undecrypted
            // value.
            throw new RuntimeException("A problem was encountered while decrypting the database password", e);
        }
        super.setPassword(decryptPassword);
    }
    
    public void setConnectionProperties(Properties props) {
        // Null empties the current set; otherwise each entry is added, and earlier entries whose
        // keys it does not repeat are kept.
        if (props == null && connectionProperties != null) {
            super.connectionProperties.clear();
        }
        else if (props != null) {
            Iterator itr = props.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                addConnectionProperty(key, props.getProperty(key));
            }
        }
    }
}
