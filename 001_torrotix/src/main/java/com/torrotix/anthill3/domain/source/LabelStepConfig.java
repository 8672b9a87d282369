/*
 * An abstract step config for labelling source. It holds a label string and a message, both
 * persisted as XML basic elements, and each setter marks the config dirty. Concrete versions for
 * each source type come from create(), which uses the registered step metadata. When no name has
 * been set, the default name is "Label Source".
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.step.StepConfigMetaData;
import com.torrotix.anthill3.domain.step.WithStepConfigMetaData;
import com.torrotix.anthill3.step.Step;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;

public abstract class LabelStepConfig
     extends StepConfig {
    
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Unlike the GetUsersStepConfig factory, this method wraps a MarshallingException from the
     * metadata lookup in a StepConfigException. It returns null when the source type registers no
     * label step.
     */
    public static LabelStepConfig create(Class<? extends SourceConfig> sourceConfigType)
        throws StepConfigException {
        
        WithStepConfigMetaData sourceMetaData;
        try {
            sourceMetaData = WithStepConfigMetaData.get(sourceConfigType);
        }
        catch (MarshallingException e) {
            throw new StepConfigException(e);
        }
        StepConfigMetaData labelStepMetaData = 
            sourceMetaData.getStepConfigMetaData(LabelStepConfig.class);
        
        LabelStepConfig result = null;
        if (labelStepMetaData != null) {
            result = (LabelStepConfig) labelStepMetaData.create();
        }
        
        return result;
    }

    public LabelStepConfig() {
        super(null);
    }
    
    protected LabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    @Override
    public abstract Step buildStep();
    
    @Override
    public String getName() {
        String result = super.getName(); 
        // A name set explicitly on the base config takes priority over this default.
        if (result == null) {
            result = "Label Source";
        }
        return result;
    }
    
    /**
     * @return the labelStr
     */
    public String getLabelString() {
        return labelStr;
    }

    /**
     * @param labelStr the labelStr to set
     */
    public void setLabelString(String labelStr) {
        // The config is marked dirty on every call, even when the new value equals the old one.
        setDirty();
        this.labelStr = labelStr;
    }
    
    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        // As with the label string, the dirty flag is set before assignment and without comparing
        // values.
        setDirty();
        this.message = message;
    }

    // label str
    @XMLBasicElement(name = "label-string")
    private String labelStr = null;
    
    // message
    @XMLBasicElement(name = "message")
    private String message = null;
}
