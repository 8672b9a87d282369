package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dependency in a project file: the project depended upon (an AnthillPro workflow or a
 * codestation project), the criteria choosing its build life and the deliveries of its sets.
 */
public class Dependency implements Serializable {
    private static final long serialVersionUID = 1L;

    protected AnthillProjectInfo ahProject;
    protected CodestationProjectInfo csProject;
    protected BuildLifeCriteria criteria;
    protected List<DependencyDelivery> delivery = new ArrayList<DependencyDelivery>();

    public AnthillProjectInfo getAhProject() {
        return ahProject;
    }

    public void setAhProject(AnthillProjectInfo value) {
        this.ahProject = value;
    }

    public CodestationProjectInfo getCsProject() {
        return csProject;
    }

    public void setCsProject(CodestationProjectInfo value) {
        this.csProject = value;
    }

    public BuildLifeCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(BuildLifeCriteria value) {
        this.criteria = value;
    }

    /**
     * @return the live list of deliveries
     */
    public List<DependencyDelivery> getDelivery() {
        return delivery;
    }
}
