/*
 * Tracks how the property names of one group change across successive plugin upgrade steps and
 * applies the result to a stored property value group. Two maps hold the state: propertyMigration
 * maps each original name to its current target name, or null once dropped, and property2Default
 * holds every current target name with its default value. Each addMigration call rewrites the
 * values of the first map and the keys of the second, so calls chain in order.
 * applyToPropertyValueGroup then reads both maps to rename, fill in, drop and check the group's
 * values.
 */
package com.torrotix.anthill3.domain.plugin.upgrade;

import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinition;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  Class used to perform migration on a property group.
 *  Properties can be added, removed or have their names changed by adding migration steps.
 */
public class PropertyGroupMigration {

	
	/**
	 * Rewrites in place each non-null value found as a key of migrateMap, so successive migrations
	 * chain: a->a, then a to b, then b to c, leaves a->c.
	 */
	private static <V> void migrateValues(Map<?, V> map, Map<? extends V, ? extends V> migrateMap) {
		for (Map.Entry<?, V> entry : map.entrySet()) {
			V oldValue = entry.getValue();
			if (oldValue != null) { // can't map to nulls. yet.
				if (migrateMap.containsKey(oldValue)) {
					V newValue = migrateMap.get(oldValue);
					entry.setValue(newValue);
				}
			}
		}
	}
	
	/**
	 * Renames keys and keeps their values; a key mapped to null is dropped, and keys absent from
	 * migrateMap stay as they are.
	 */
	private static <K, V> void migrateKeys(Map<K, V> map, Map<? extends K, ? extends K> migrateMap) {
		// Iterates over a copy because the loop removes and inserts keys in the live map.
		Map<K, V> originalMap = new HashMap<K, V>( map );
		for (Map.Entry<K, V> oldEntry : originalMap.entrySet()) {
			K oldKey = oldEntry.getKey();
			V value = oldEntry.getValue();
			if (!migrateMap.containsKey(oldKey)) {
				continue;
			} 
			K newKey = migrateMap.get(oldKey);
			if (newKey == null) {
				map.remove(oldKey);
				continue;
			}
			if (newKey.equals(oldKey)) {
				continue;
			} 
			// only if we are really renaming a key
			// remove here and recreate the new key
			map.remove(oldKey);
			map.put(newKey, value);
		}
	}
	
	/**
	 * Original property name to its current target name, with null once the property is dropped.
	 */
	private final Map<String,String> propertyMigration = new HashMap<String, String>();
	/**
	 * Current target property name to its default value; the constructor gives null defaults.
	 */
	private final Map<String,String> property2Default = new HashMap<String, String>();
	
	/**
	 * Starts as the identity migration: every initial name maps to itself.
	 */
	public PropertyGroupMigration(Set<String> initialPropertyNames) {
		for (String propertyName : initialPropertyNames) {
			propertyMigration.put(propertyName, propertyName);
			property2Default.put(propertyName,  null);
		}
	}
	
	/**
	 * Targets that are neither renamed nor listed in allTargetProps map to null and are dropped.
	 * With targets {a, b}, allTargetProps {c} and renames {a->c}, b is dropped, propertyMigration
	 * becomes {a->c, b->null} and property2Default becomes {c->null}.
	 */
	public void addMigration(Set<String> allTargetProps, Map<String,String> renameProps, Map<String,String> prop2Default) {
		Set<String> oldTargetProperties = getTargetProperties();
		Set<String> removedProps = new HashSet<String>();
		removedProps.addAll(oldTargetProperties);
		removedProps.removeAll(renameProps.keySet());
		removedProps.removeAll(allTargetProps);
		Map<String,String> migrateMap = new HashMap<String, String>();
		migrateMap.putAll(renameProps);
		for (String remove : removedProps) {
			migrateMap.put(remove, null);
		}
		migrateValues(this.propertyMigration, migrateMap);
		migrateKeys(this.property2Default, migrateMap);
		// Runs after the key migration, so the defaults passed here replace any value carried over
		// under the same name.
		this.property2Default.putAll(prop2Default);
	}

	/**
	 * Union of the default keys and the non-null mapped names; null is removed because dropped
	 * properties map to it.
	 */
	public Set<String> getTargetProperties() {
		Set<String> targetProperties = new HashSet<String>();
		targetProperties.addAll(property2Default.keySet());
		targetProperties.addAll(propertyMigration.values());
		targetProperties.remove(null);
		return Collections.unmodifiableSet(targetProperties);
	}

	public Map<String,String> getPropertyMigration() {
		return Collections.unmodifiableMap(propertyMigration);
	}
	
	public Map<String,String> getNewProp2Default() {
		return Collections.unmodifiableMap(property2Default);
	}

	@SuppressWarnings("deprecation")
	protected void applyToPropertyValueGroup(PropertyValueGroup group) {
		Map<String, String> newProps = new HashMap<String, String>();
		// A name missing from the migration map maps to null, and its entry is discarded with the
		// null key below.
		for (String oldName : group.getPropertyNames()) {
			String newName = getPropertyMigration().get(oldName);
			String value = group.getPropertyValue(oldName).getValue();
			newProps.put(newName, value);
		}
		// Defaults only fill names that no migrated value already supplies.
		for (Map.Entry<String,String> mappedProp : getNewProp2Default().entrySet()) {
			String name = mappedProp.getKey();
			String value = mappedProp.getValue();
			if (!newProps.containsKey(name)) {
				newProps.put(name, value);
			}
		}
		for (String oldName : group.getPropertyNames()) {
			if (!newProps.containsKey(oldName)) {
				group.removePropertyValue(oldName);
			}
		}
		newProps.remove("");
		newProps.remove(null);
		Map<String, Boolean> prop2isSecure = new HashMap<String, Boolean>();
		for (PluginPropertyDefinition propDef : group.getPropertyDefinitionGroup().getPropertyDefinitions()) {
			prop2isSecure.put(propDef.getName(), propDef.getType().isSecure());
		}
		// Every remaining name must have a definition in the group's definition group; otherwise
		// the exception below reports the leftover names.
		Collection<String> errorPropertyNames = CollectionUtils.subtract(newProps.keySet(), prop2isSecure.keySet());
		if (!errorPropertyNames.isEmpty()) {
			String msg = "Could not map some existing property values during plugin upgrade of group %s - %s: %s";
			String gName = StringUtils.defaultIfEmpty(group.getName(), "[unnamed]");
			String gType = group.getPropertyDefinitionGroup().getGroupType();
			String names = StringUtils.join(errorPropertyNames, ", ");
			throw new PropertyMigrationException(String.format(msg, gType, gName, names));
		}

		for (Map.Entry<String,String> newProp : newProps.entrySet()) {
			String name = newProp.getKey();
			String value = newProp.getValue();
			// The secure flag comes from the matching definition's type.
			group.setPropertyValue(name, value, prop2isSecure.get(name));
		}
	}

}
