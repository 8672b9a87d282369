/*
 * Step configuration holding a variable name and value, serialized through annotations as the XML
 * elements varname and varvalue. Both setters mark the config dirty only when the value really
 * changes. buildStep turns the config into a SetAgentVarStep. duplicate copies the common
 * attributes and both fields into a new instance built by the public constructor.
 */
package com.torrotix.anthill3.domain.agent;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.agent.SetAgentVarStep;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "step-config")
public class SetAgentVarStepConfig extends StepConfig {
    /*\
     |*|  ===========================================
     |*|  == Static Attributes ======================
     |*|  ===========================================
    \*/

    private static final long serialVersionUID = 6970320446428379175L;


    /*\
     |*|  ===========================================
     |*|  == Fields =================================
     |*|  ===========================================
    \*/
    
    @XMLBasicElement(name = "varname")
    String varname = null;
    
    @XMLBasicElement(name = "varvalue")
    String varvalue = null;
    
    
    /*\
     |*|  ===========================================
     |*|  == Constructors & Lifecycle Methods =======
     |*|  ===========================================
    \*/
    
    /**
     * No-argument constructor.
     */
    public SetAgentVarStepConfig() {
        // The cast selects the superclass constructor that takes a CreationConstructor when
        // passing null.
        super((CreationConstructor) null);
    }

    protected SetAgentVarStepConfig(boolean isNew) {
        super(isNew);
    }

    /*\
     |*|  ===========================================
     |*|  == Direct Access ==========================
     |*|  ===========================================
    \*/
    
    public void setVarName(String val) {
        // A null-safe change test. When val is null, it changes only if the current name is
        // non-null; otherwise equals decides. Setting "x" over "x" leaves the config clean.
        // setDirty runs before the field is assigned.
        if (val == null ? this.varname != null : !val.equals(this.varname)) {
            setDirty();
            this.varname = val;
        }
    }
    
    public String getVarName() {
        return varname;
    }
    
    public void setVarValue(String val) {
        // Same change rule as setVarName, applied to the value.
        if (val == null ? this.varvalue != null : !val.equals(this.varvalue)) {
            setDirty();
            this.varvalue = val;
        }
    }
    
    public String getVarValue() {
        return varvalue;
    }
    
    /*\
     |*|  ===========================================
     |*|  == Indirect Access - Getter ===============
     |*|  ===========================================
    \*/
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#getName()
     */
    @Override
    public String getName() {
        // Falls back to "Set Agent Var" only when the superclass name is null. An empty name is
        // returned as is.
        return super.getName() != null ? super.getName() : "Set Agent Var";
    }

    /*\
     |*|  ===========================================
     |*|  == Step Building ==========================
     |*|  ===========================================
    \*/

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        SetAgentVarStep result = new SetAgentVarStep(this);
        // The step is constructed from this config first, then the shared step attributes are
        // copied onto it.
        copyCommonStepAttributes(result);
        return result;
    }

    /*\
     |*|  ===========================================
     |*|  == Persistence Access =====================
     |*|  ===========================================
    \*/
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate
     */
    @Override
    public SetAgentVarStepConfig duplicate() {
        // The copy's fields start null, so copying a non-null name or value marks the copy dirty,
        // while null fields leave it untouched.
        SetAgentVarStepConfig result = new SetAgentVarStepConfig();
        
        duplicateCommonAttributes(result);
        
        result.setVarName(this.getVarName());
        result.setVarValue(this.getVarValue());
        
        return result;
    }
}
