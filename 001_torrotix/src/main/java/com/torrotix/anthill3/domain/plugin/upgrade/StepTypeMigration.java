/*
 * Holds the migration state for one step type: its current target name and a property group
 * migration over that type's properties. The name begins as the previous step type name, and
 * setTargetName can change it later.
 */
package com.torrotix.anthill3.domain.plugin.upgrade;

import java.util.Map;
import java.util.Set;

/**
 * Step type migration manager. 
 */
public class StepTypeMigration {
	
	private String newName;
	private PropertyGroupMigration propertyMigration;
	
	/**
	 * The initial property names come from the given migration descriptor for the previous step
	 * type name.
	 */
	public StepTypeMigration(String previousStepTypeName, PluginMigrationXML ver) {
		this.newName = previousStepTypeName;
		this.propertyMigration = new PropertyGroupMigration(ver.getStepTypePropertyTargetNames(previousStepTypeName));
	}

	public String getTargetName() {
		return newName;
	}
	
	public void setTargetName(String newName) {
		this.newName = newName;
	}

	public PropertyGroupMigration getPropertyMigration() {
		return propertyMigration;
	}
	
	public void addPropertyMigration(Set<String> allProps, Map<String,String> renameProps, Map<String,String> prop2Default) {
		propertyMigration.addMigration(allProps, renameProps, prop2Default);
	}

}
