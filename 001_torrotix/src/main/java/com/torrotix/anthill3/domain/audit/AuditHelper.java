package com.torrotix.anthill3.domain.audit;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that resolve a Persistent or a PersistentDependent to its owning Persistent. They
 * also filter out base persistence fields from auditing.
 */
public class AuditHelper {

	/**
	 * Get the entity name.
	 * @param entity a persistent or persistent dependent object.
	 * @return the entity name
	 */
	public static String getEntityName(Object entity) {
		String className = entity.getClass().getName();
		// For example, "com.a.b.Project" becomes "Project". A class with no package keeps its
		// whole name, because lastIndexOf returns -1 and -1 + 1 = 0.
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * Test if an entity is new.
	 * @param entity a persistent or persistent dependent object.
	 * @return true if the entity is new, false otherwise.
	 */
	public static boolean isEntityNew(Object entity) {
		if (entity instanceof Persistent) {
			return ((Persistent)entity).isNew();
		}
		else if (entity instanceof PersistentDependent) {
			return traverseToPersistent((PersistentDependent)entity).isNew();
		}
		else {
			// Any other type is rejected, including null, which gives the message "Unknown entity
			// type: null".
			throw new IllegalArgumentException("Unknown entity type: " + entity);
		}
	}

	/**
	 * Test if an entity is deleted.
	 * @param entity a persistent or persistent dependent object.
	 * @return true if the entity is deleted, false otherwise.
	 */
	public static boolean isEntityDeleted(Object entity) {
		if (entity instanceof Persistent) {
			return ((Persistent)entity).isDeleted();
		}
		else if (entity instanceof PersistentDependent) {
			return traverseToPersistent((PersistentDependent)entity).isDeleted();
		}
		else {
			throw new IllegalArgumentException("Unknown entity type: " + entity);
		}
	}

	/**
	 * Get the entity ID.
	 * @param entity a persistent or persistent dependent object.
	 * @return the entity ID.
	 */
	public static Long getEntityId(Object entity) {
		if (entity instanceof Persistent) {
			return ((Persistent)entity).getId();
		}
		else if (entity instanceof PersistentDependent) {
			return traverseToPersistent((PersistentDependent)entity).getId();
		}
		else {
			throw new IllegalArgumentException("Unknown entity type: " + entity);
		}
	}

	/**
	 * Traverse the PersistentDependent graph to some Persistent object.
	 * @param dependent a PersistentDependent object.
	 * @return some Persistent object.
	 */
	public static Persistent traverseToPersistent(PersistentDependent dependent) {
		Object entity = dependent;
		// Every owner chain must end at a Persistent. A null owner along the way ends in a
		// NullPointerException.
		while (!(entity instanceof Persistent)) {
			entity = ((PersistentDependent)entity).getOwner();
		}

		return (Persistent)entity;
	}

	/**
	 * Test if a field is auditable.
	 * @param fieldMetaData the field metadata.
	 * @return true if the field is auditable; false otherwise.
	 */
	public static boolean isFieldAuditable(FieldMetaData fieldMetaData) {
		for (int i = 0; i < persistentFieldMetaData.length; i++) {
			Field persistentField = persistentFieldMetaData[i].getField();
			// A field is filtered only when both name and type match. A subclass field with a base
			// field's name but another type is still audited.
			if (persistentField.getName().equals(fieldMetaData.getField().getName())
					&& persistentField.getType().equals(fieldMetaData.getField().getType())) {
				// Filter out fields that are part of the base persistent object.
				return false;
			}
		}
		return true;
	}

	/**
	 * The Persistent field meta data.
	 */
	static final FieldMetaData[] persistentFieldMetaData;
	static {
		// Calculate the metadata array for all Persistent and PersistentDependent
		// fields.
		List fieldMetaDataList = new ArrayList();
		// The base fields are collected once, when the class loads, from Persistent,
		// AbstractPersistent and AbstractPersistentDependent.
		fieldMetaDataList.addAll(Arrays.asList(
				ClassMetaData.get(Persistent.class).getFieldMetaDataArray()));
		fieldMetaDataList.addAll(Arrays.asList(
				ClassMetaData.get(AbstractPersistent.class).getFieldMetaDataArray()));
		fieldMetaDataList.addAll(Arrays.asList(
				ClassMetaData.get(AbstractPersistentDependent.class).getFieldMetaDataArray()));

		persistentFieldMetaData = (FieldMetaData[])fieldMetaDataList.toArray(new FieldMetaData[0]);
	}

}
