/*
 * Builds a single HiLoIdentityGenerator from an XML configuration element and exposes it as a
 * service. setConfiguration reads table-name, seq-name and grab-size, plus url, driver-class,
 * user-name and password under data-source, which configure a commons-dbcp BasicDataSource;
 * getService then returns that generator.
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.commons.service.ClassServiceProducer;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.commons.dbcp.BasicDataSource;
import org.w3c.dom.Element;

public class HiLoIdentityGeneratorProducer extends ClassServiceProducer {
    private HiLoIdentityGenerator target = null;
    
    public void setConfiguration(Element config) throws ClassNotFoundException {
        Element tableNameElement = DOMUtils.getFirstChild(config, "table-name");
        String tableName = DOMUtils.getChildText(tableNameElement);
        
        Element seqNameElement = DOMUtils.getFirstChild(config, "seq-name");
        String seqName = DOMUtils.getChildText(seqNameElement);
        
        Element grabSizeElement = DOMUtils.getFirstChild(config, "grab-size");
        String grabSizeStr = DOMUtils.getChildText(grabSizeElement);
        // grab-size must be an integer string; anything else makes Integer.parseInt throw
        // NumberFormatException before any generator is created.
        int grabSize = Integer.parseInt(grabSizeStr);
        
        Element dataSourceElement = DOMUtils.getFirstChild(config, "data-source");
        
        Element urlElement = DOMUtils.getFirstChild(dataSourceElement, "url");
        String url = DOMUtils.getChildText(urlElement);
        
        Element driverElement = DOMUtils.getFirstChild(dataSourceElement, "driver-class");
        String driverClassName = DOMUtils.getChildText(driverElement);
        
        Element userElement = DOMUtils.getFirstChild(dataSourceElement, "user-name");
        String userName = DOMUtils.getChildText(userElement);
        
        Element passwordElement = DOMUtils.getFirstChild(dataSourceElement, "password");
        String password = DOMUtils.getChildText(passwordElement);
        
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(driverClassName);
        ds.setUsername(userName);
        ds.setPassword(password);
        ds.setUrl(url);
        
        // The generator is assigned only after every element has been read, so a configuration
        // that fails partway leaves any earlier target in place.
        target = new HiLoIdentityGenerator();
        target.setTableName(tableName);
        target.setSequenceName(seqName);
        target.setGrabSize(grabSize);
        target.setDataSource(ds);
    }
    
    @Override
    public Object getService() {
        // Returns null until setConfiguration has completed once.
        return target;
    }
}
