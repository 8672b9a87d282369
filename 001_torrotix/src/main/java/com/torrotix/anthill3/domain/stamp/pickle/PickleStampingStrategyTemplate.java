/*
 * Template that holds a PickleUpdater and creates PickleStampingStrategy instances linked to
 * itself. Strategies read the updater through this template, so changing the updater here affects
 * every strategy linked to it.
 */
package com.torrotix.anthill3.domain.stamp.pickle;

import com.torrotix.anthill3.domain.pickle.PickleUpdater;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.stamp.StampingStrategy;
import com.torrotix.anthill3.domain.stamp.StampingStrategyTemplate;

public class PickleStampingStrategyTemplate extends StampingStrategyTemplate {
	private static final long serialVersionUID = 5618027409096745491L;

	private PickleUpdater updater = null;
	
	public PickleStampingStrategyTemplate() {
		super();
	}

	public PickleStampingStrategyTemplate(String inName) {
		super(inName);
	}

	public PickleStampingStrategyTemplate(boolean inIsNew) {
		super(inIsNew);
	}
	
	public void setPickleUpdater(PickleUpdater inUpdater) {
	    setDirty();
		updater = inUpdater;
	}
	
	public PickleUpdater getPickleUpdater() {
	    return updater;
	}

	public StampingStrategy createStampingStrategy(Project inProject,
	        String inName) {
	    // The new strategy holds this template both as a cached object and as a handle.
	    PickleStampingStrategy result = 
	        new PickleStampingStrategy(inProject, this, inName);
        return result;
	}
}
