/*
 * Lets an object be given and report a domain name string.
 */
package com.torrotix.anthill3.domain.integration.bugs;

public interface DomainNameBound {

    public void setDomainName(String domainName);

    public String getDomainName();
}
