/*
 * Contract for a named, typed property definition with a label, a description, a default value,
 * allowed values with labels, and required, hidden and pass-in-env flags. The TYPE enum gives the
 * kind of definition and has helpers that classify it.
 */
package com.torrotix.anthill3.domain.property;

import com.torrotix.anthill3.domain.persistent.Named;

public interface PropertyDefinition extends Named {

    enum TYPE {
        TEXT,
        TEXTAREA,
        CHECKBOX,
        SELECT,
        MULTI_SELECT,
        SECURE,
        PROPERTY_VALUE_GROUP,
        DYN_PROPERTY_VALUE_GROUP,
        SCRIPT;

        /**
         * Only SECURE counts as secure, and only MULTI_SELECT counts as multi-valued.
         */
        public boolean isSecure() {
            return SECURE.equals(this);
        }

        public boolean isMultiValued() {
            return MULTI_SELECT.equals(this);
        }

        /**
         * SELECT and MULTI_SELECT are the only types that carry allowed values.
         */
        public boolean hasAllowedValues() {
            return MULTI_SELECT.equals(this) || SELECT.equals(this);
        }
    }

    String getName();
    void setName(String name);

    String getDescription();
    void setDescription(String description);

    TYPE getType();
    void setType(TYPE type);

    String getLabel();
    void setLabel(String label);

    String getDefaultValue();

    String[] getAllowedValues();
    void setAllowedValues(String[] allowedValues);

    String[] getAllowedValueLabels();

    boolean isRequired();
    void setRequired(boolean required);

    boolean isHidden();
    void setHidden(boolean hidden);

    boolean isPassInEnv();
    void setPassInEnv(boolean passInEnv);

    void setScriptLanguage(String scriptLanguage);
    String getScriptLanguage();
}
