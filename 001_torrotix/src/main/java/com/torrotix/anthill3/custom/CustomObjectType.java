/*
 * Describes a custom object type as a type name plus named fields, held in two separate maps,
 * local and remote. Each field maps a property to a table column and a FieldType. FieldType pairs
 * each kind of value with a java.sql.Types code and picks a kind for a database column through
 * getForColumn. Two types are equal exactly when their type names match, so the field maps play no
 * part in equality or hashing.
 */
package com.torrotix.anthill3.custom;

import com.torrotix.commons.db.Column;

import java.io.Serializable;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class CustomObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    
    public static enum FieldType {
        INTEGER(Types.INTEGER),
        LONG(Types.BIGINT),
        STRING(Types.VARCHAR),
        BOOLEAN(Types.BINARY),
        BOOLEAN_CHAR(Types.CHAR),
        DATE(Types.DATE),
        TIMESTAMP(Types.TIMESTAMP),
        HANDLE(Types.BIGINT),
        BACK_HANDLES(Types.BIGINT);
        
        /**
         * Reverse lookup from each int constant in java.sql.Types to its name, built once by
         * reflection and read only to word the error in getForColumn.
         */
        private final static Map<Integer, String> jdbcTypeName;
        static {
            Map<Integer, String> jdbcType2Name = new HashMap<Integer, String>();
            for(java.lang.reflect.Field field : Types.class.getFields()) {
                try {
                    String name = field.getName();
                    // The constants are static, so get takes a null target, and the int value
                    // comes back boxed as an Integer.
                    Integer value = (Integer)field.get(null);
                    jdbcType2Name.put(value, name);
                }
                catch (IllegalAccessException e) {
                    // skip field, can't happen
                }
            }
            
            jdbcTypeName = Collections.unmodifiableMap(jdbcType2Name);
        }
        
        
        /**
         * Folds DECIMAL and NUMERIC into BIGINT and CLOB into VARCHAR, then returns the first
         * constant in declaration order with that code, so a BIGINT column always yields LONG,
         * never HANDLE or BACK_HANDLES. For example, a NUMERIC column becomes BIGINT and returns
         * LONG, while a BLOB column (2004) matches nothing and throws IllegalArgumentException
         * with the message Unknown Type BLOB (2004).
         */
        public static FieldType getForColumn(Column column) {
            int sqlType = column.getDataType();
            String name = column.getName();

            // DECIMAL and NUMERIC columns are treated as BIGINT
            if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
                sqlType = Types.BIGINT;
            }
            
            // The suffix test ignores case, so a CHAR column named active_bool returns
            // BOOLEAN_CHAR here, before the CLOB folding or the lookup loop.
            if (sqlType == Types.CHAR) {
                if (name.toUpperCase().endsWith("_BOOL")) {
                    return BOOLEAN_CHAR;
                }
            }
            
            // CLOB columns are treated as strings
            if (sqlType == Types.CLOB) {
                sqlType = Types.VARCHAR;
            }

            for (FieldType type : FieldType.values()) {
                if (type.getSqlType() == sqlType) {
                    return type;
                }
            }
            
            throw new IllegalArgumentException("Unknown Type " 
                    + jdbcTypeName.get(sqlType) + " (" + sqlType + ")");
        }
        
        
        private final int sqlType;
        
        private FieldType(int sqlType) {
            this.sqlType = sqlType;
        }
        
        public int getSqlType() {
            return sqlType;
        }
    }
    
    
    /**
     * One property of a type: its name, the table and column it is stored in, its FieldType and an
     * optional referenced type set after construction through setReferenceType.
     */
    public static class Field implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private String name;
        private String tableName;
        private String columnName;
        private FieldType type;
        private CustomObjectType referenceType;
        
        Field() {
        }
        
        public Field(String name, String tableName, String columnName, FieldType javaType) {
            this.name = name;
            this.tableName = tableName;
            this.columnName = columnName;
            this.type = javaType;
        }
        
        public String getName() {
            return name;
        }
        
        public String getTableName() {
            return tableName;
        }
        
        public String getColumnName() {
            return columnName;
        }
        
        public FieldType getType() {
            return type;
        }
        
        protected void setReferenceType(CustomObjectType referenceType) {
            this.referenceType = referenceType;
        }
        
        public CustomObjectType getReferenceType() {
            return referenceType;
        }
        
        
        /**
         * tableName is left out, so two fields on different tables with the same name, column,
         * kind and reference type are equal. referenceType is compared through
         * CustomObjectType.equals, which means by type name only.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) { return false; }
            if (obj == this) { return true; }
            if (obj.getClass() != getClass()) {
                return false;
            }
            Field lhs = this;
            Field rhs = (Field) obj;
            return new EqualsBuilder()
                            .append(lhs.name, rhs.name)
                            .append(lhs.columnName, rhs.columnName)
                            .append(lhs.type, rhs.type)
                            .append(lhs.referenceType, rhs.referenceType)
                            .isEquals();
        }


        /**
         * Hashes the same four values that equals compares, which keeps the equals and hashCode
         * contract.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                            .append(name)
                            .append(columnName)
                            .append(type)
                            .append(referenceType)
                            .toHashCode();
        }


        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }
    
    
    private String typeName;
    
    /**
     * Keyed by field name, so adding a field whose name is already present replaces the earlier
     * one.
     */
    private Map<String,Field> fields;
    /**
     * Filled only through addRemoteField and read only by the remote getters; getField never looks
     * here.
     */
    private Map<String,Field> remoteFields;
    
    CustomObjectType() {
        fields = new HashMap<String,Field>();
        remoteFields = new HashMap<String,Field>();
    }
    
    protected void setTypeName(String typeName) {
        this.typeName = typeName;
    }
    
    public String getTypeName() {
        return typeName;
    }
    
    
    protected void addField(Field field) {
        fields.put(field.getName(), field);
    }
    
    
    public Field getField(String name) {
        return fields.get(name);
    }

    /**
     * Returns a read-only snapshot copy of the values, so a later addField does not show up in a
     * set already handed out.
     */
    public Set<Field> getFields() {
        return Collections.unmodifiableSet(new HashSet<Field>(fields.values()));
    }
    

    protected void addRemoteField(Field field) {
        remoteFields.put(field.getName(), field);
    }
    
    
    public Field getRemoteField(String name) {
        return remoteFields.get(name);
    }
    
    public Set<Field> getRemoteFields() {
        return Collections.unmodifiableSet(new HashSet<Field>(remoteFields.values()));
    }
    

    /**
     * Only typeName is hashed, matching equals, so two types with the same name but different
     * fields compare equal and hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                        .append(typeName)
                        .toHashCode();
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (obj.getClass() != getClass()) {
            return false;
        }
        CustomObjectType lhs = this;
        CustomObjectType rhs = (CustomObjectType) obj;
        return new EqualsBuilder()
                        .append(lhs.typeName, rhs.typeName)
                        .isEquals();
    }
    

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
    
}
