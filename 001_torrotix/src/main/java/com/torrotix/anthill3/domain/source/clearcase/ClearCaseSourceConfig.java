/*
 * Abstract base for ClearCase source configurations. It fixes the repository type to
 * ClearCaseRepository, forwards each constructor to SourceConfig, and leaves getSourceConfigType
 * and duplicate for subclasses to supply.
 */
package com.torrotix.anthill3.domain.source.clearcase;

import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.clearcase.ClearCaseRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;

public abstract class ClearCaseSourceConfig extends SourceConfig<ClearCaseRepository> {

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#SourceConfig(com.torrotix.anthill3.domain.project.Project, java.lang.String)
     */
    public ClearCaseSourceConfig(Project project, String name) {
        super(project, name);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#SourceConfig(boolean)
     */
    protected ClearCaseSourceConfig(boolean isNew) {
        super(isNew);
    }

    public ClearCaseSourceConfig() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getRepository()
     **/
    @Override
    public ClearCaseRepository getRepository() {
        // Adds nothing to the base call; the override only restates the ClearCaseRepository return
        // type here.
        return super.getRepository();
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#setRepository
     **/
    @Override
    public void setRepository(ClearCaseRepository repository) {
        // instanceof is false for null, so passing a null repository throws ClassCastException
        // rather than clearing the repository.
        if (!(repository instanceof ClearCaseRepository)) {
            throw new ClassCastException("Expected ClearCaseRepositoryConfiguration");
        }

        super.setRepository(repository);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getSourceConfigType()
     **/
    @Override
    public abstract Class<? extends ClearCaseSourceConfig> getSourceConfigType();

    /**
     * Subclasses must return a ClearCaseSourceConfig copy, which narrows the base return type.
     */
    @Override
    public abstract ClearCaseSourceConfig duplicate();
}
