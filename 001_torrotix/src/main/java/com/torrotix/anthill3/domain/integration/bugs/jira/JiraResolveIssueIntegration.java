/*
 * Extends the resolve-issue integration with two text settings, an action name and a comment body.
 * Each setter marks the object dirty only on a real change. Both values are copied to the target
 * in duplicateCommonAttributes after the superclass's attributes.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

public class JiraResolveIssueIntegration<T extends JiraResolveIssueIntegration>
    extends ResolveIssueIntegration<T> {
    
    private static final long serialVersionUID = -7602219936716049790L;
    
    private String actionName;
    private String commentBody;
    

    /**
     * Constructor
     */
    public JiraResolveIssueIntegration() {
        super();
    }
    
    
    /**
     * @return actionName
     */
    public String getActionName() {
        return actionName;
    }


    /**
     * @param actionName
     */
    public void setActionName(String actionName) {
        // Compares before assigning, so setting an equal value leaves the dirty state untouched;
        // setCommentBody follows the same rule.
        if (!ObjectUtil.isEqual(actionName, getActionName())) {
            this.setDirty();
            this.actionName = actionName;
        }
    }
    

    /**
     * @return commentBody
     */
    public String getCommentBody() {
        return commentBody;
    }


    /**
     * @param commentBody
     */
    public void setCommentBody(String commentBody) {
        if (!ObjectUtil.isEqual(commentBody, getCommentBody())) {
            this.setDirty();
            this.commentBody = commentBody;
        }
    }

    
    @Override
    protected T duplicateCommonAttributes(T integration) {
        super.duplicateCommonAttributes(integration);
        
        // Calls the target's setters, so the target becomes dirty only for values that differ from
        // its own.
        integration.setActionName(getActionName());
        integration.setCommentBody(getCommentBody());
        
        return integration;
    }
}
