/*
 * Lets an object be given and report a project name string.
 */
package com.torrotix.anthill3.domain.integration.bugs;

public interface ProjectNameBound {

    public void setProjectName(String string);

    public String getProjectName();
}
