package com.torrotix.anthill3.step.link;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeLink;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import org.apache.log4j.Logger;

/**
 * Adds a link to a build life. The URL comes from a script that returns either the URL string or a
 * complete BuildLifeLink.
 */
public class AddBuildLifeLinkStep extends Step {
    
    private static final Logger log = 
            Logger.getLogger(AddBuildLifeLinkStep.class.getName());

    private String linkName;
    private String linkDesc;
    private String linkUrl;
    private BuildLife buildLife;
    
    /**
     * Create a new step
     *  
     * @param linkName the name of the link to add
     * @param linkDesc the description of the link to add
     * @param linkUrl the script to resolve the URL from
     */
    public AddBuildLifeLinkStep(String linkName, String linkDesc, String linkUrl) {
        this.linkName = linkName;
        this.linkDesc = linkDesc;
        this.linkUrl = linkUrl;
    }


    /**
     * Create a new step
     *  
     * @param linkName the name of the link to add
     * @param linkDesc the description of the link to add
     * @param linkUrl the script to resolve the URL from
     * @param buildLife the build life to add the link to
     */
    public AddBuildLifeLinkStep(String linkName, String linkDesc, String linkUrl, BuildLife buildLife) {
        this.linkName = linkName;
        this.linkDesc = linkDesc;
        this.linkUrl = linkUrl;
        this.buildLife = buildLife;
    }


    @Override
    public void perform() 
    throws CommandException {
        // Without an explicit build life, the one current for the running job is used.
        if (buildLife == null) {
            buildLife = BuildLifeLookup.getCurrent();
        }
        if (buildLife == null) {
            throw new CommandException(
                    "No build life could be found to apply the link to");
        }

        try {
            // Locked and reloaded first, so the link is added to the locked, current copy.
            buildLife = UnitOfWork.getCurrent().lockAndReload(buildLife);
        }
        catch (PersistenceException e) {
            throw new CommandException(e);
        }
        
        // The script is evaluated with no named arguments.
        Object resultObj = ScriptEvaluator.evaluate(linkUrl, 
                new String[0], new Object[0]);
        
        if (resultObj == null) {
            throw new CommandException(
                    "Link URL script did not return a value");
        }
        
        if (resultObj instanceof String) {
            // Name and description are resolved only in this branch. A returned BuildLifeLink is
            // added as it is, and linkName and linkDesc are ignored.
            String finalName = ParameterResolver.resolve(linkName);
            String finalDesc = ParameterResolver.resolve(linkDesc);
            String finalUrl = (String) resultObj;
        
            log.info("Adding '" + finalName + 
                    "' link to build life with URL " + finalUrl);
        
            buildLife.addLink(finalName, finalUrl, finalDesc);
        }
        else if (resultObj instanceof BuildLifeLink) {
            BuildLifeLink link = (BuildLifeLink) resultObj;
            log.info("Adding '" + link.getName() + 
                    "' link to build life with URL " + link.getUrl());
        
            buildLife.addLink(link);
        }
        else {
            throw new CommandException("Link URL script returned an "
                    + "unexpected type: " + resultObj.getClass().getName() 
                    + ". Expected a string for the link URL "
                    + "or a BuildLifeLink object");
        }
    }

    /**
     * Nothing is done on abort.
     */
    @Override
    public void abort0() {
    }
    
}
