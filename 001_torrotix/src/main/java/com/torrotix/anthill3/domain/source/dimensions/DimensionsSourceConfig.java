/*
 * Holds the Dimensions settings of a source configuration: five string identifiers and a
 * work-directory script. The repository is limited to DimensionsRepository, checked on set and
 * cast on get. The work-dir script is kept as a persistent Handle plus a transient cached object,
 * which the getter refills on first use by dereferencing the handle. duplicate copies these values
 * and the common attributes. The XML importer/exporter reads and writes the strings through the
 * setters.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.dimensions.DimensionsRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

/**
 * Source configuration for a Dimensions repository.
 */
public class DimensionsSourceConfig extends SourceConfig implements WithWorkDirScript {
    /**
     * The serialization version.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Cached work dir script, resolved lazily from the handle.
     */
    private transient WorkDirScript workDirScript = null;
    /**
     * The workDirScript config property.
     */
    protected Handle workDirConfigHandle = null;
    /**
     * These identifiers are written and read by the XML importer/exporter under product-id,
     * workset-name, baseline-name, part-name and template-id.
     */
    protected String productId;
    protected String worksetName;
    protected String baselineName;
    protected String partName;
    protected String templateId;


    public DimensionsSourceConfig() {
        super();
    }


    protected DimensionsSourceConfig(boolean isNew) {
        super(isNew);
    }


    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#setRepository(com.torrotix.anthill3.domain.repository.Repository)
     * @throws ClassCastException When a DimensionsRepository is not given.
     */
    @Override
    public void setRepository(Repository repository) {
        // isInstance is false for null, so passing a null repository also throws
        // ClassCastException.
        if (!(DimensionsRepository.class.isInstance(repository))) {
            throw new ClassCastException("DimensionsRepository expected");
        }
        super.setRepository(repository);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getRepository()
     * @throws ClassCastException
     *             When the repository is not a DimensionsRepository.
     */
    @Override
    public DimensionsRepository getRepository() {
        // The cast succeeds for null, so a config with no repository returns null here.
        return (DimensionsRepository) super.getRepository();
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#duplicate()
     */
    @Override
    public DimensionsSourceConfig duplicate() {
        // The copy gets the script through getWorkDirScript, which may dereference the handle, and
        // the setter wraps the script in a new Handle for the copy.
        DimensionsSourceConfig result = new DimensionsSourceConfig();
        result.setWorkDirScript(this.getWorkDirScript());
        result.setProductId(this.getProductId());
        result.setWorksetName(this.getWorksetName());
        result.setBaselineName(this.getBaselineName());
        result.setPartName(this.getPartName());
        result.setTemplateId(this.getTemplateId());
        // The common source attributes are copied after the Dimensions-specific values.
        copyCommonAttributes(result);
        return result;
    }

    @Override
    protected Handle getProjectHandle() {
        // Returns the inherited projectHandle field directly.
        return projectHandle;
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getSourceConfigType()
     */
    @Override
    public Class<? extends DimensionsSourceConfig> getSourceConfigType() {
        // Returns this exact class, so a subclass reports DimensionsSourceConfig unless it
        // overrides this method.
        return DimensionsSourceConfig.class;
    }

    /**
     * @see com.torrotix.anthill3.domain.workdir.WithWorkDirScript#setWorkDirScript(com.torrotix.anthill3.domain.workdir.WorkDirScript)
     * @see com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig#getWorkDirScript()
     * @param workDirConfig the workDirConfig to set
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // A null script maps to a null handle, so clearing the script clears the persistent
        // reference too.
        Handle workDirConfigHandle = (workDirConfig == null) ? null : new Handle(workDirConfig);

        // Change is detected on handles, not on script objects: one null and the other not, or
        // unequal by Handle.equals; equal handles leave the object and its cache untouched.
        if (this.workDirConfigHandle == null ?
            workDirConfigHandle != null :
            !this.workDirConfigHandle.equals(workDirConfigHandle)) {
            // The cache and the handle are replaced together so the getter never returns a script
            // that does not match the stored handle.
            setDirty();
            this.workDirScript = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.workdir.WithWorkDirScript#getWorkDirScript()
     * @see com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig#setWorkDirScript(com.torrotix.anthill3.domain.workdir.WorkDirScript)
     * @return the work dir script
     */
    public WorkDirScript getWorkDirScript() {
        // workDirScript is transient and is null after deserialization; the handle is then
        // dereferenced once and the result is cached, and a null handle yields null.
        if ((workDirScript == null) && (workDirConfigHandle != null)) {
            workDirScript = (WorkDirScript) workDirConfigHandle.dereference();
        }

        return workDirScript;
    }

    public String getBaselineName() {
        return baselineName;
    }

    public void setBaselineName(String baselineName) {
        this.baselineName = baselineName;
    }
    
    public String getWorksetName() {
        return worksetName;
    }

    public void setWorksetName(String worksetName) {
        this.worksetName = worksetName;
    }
    
    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }
    
    public String getTemplateId() {
        return templateId;
    }
    
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
    
    public String getProductId() {
        return productId;
    }
    
    public void setProductId(String productId) {
        this.productId = productId;
    }
}
