/*
 * Holds the settings for getting source from a Synergy repository. A strategy value decides which
 * settings apply: CHECKOUT uses a work directory script plus versions, reconf and tag, while
 * USE_EXISTING works from a named work area. The work directory script is kept both as a transient
 * object and as a persistent Handle, and getWorkDirScript dereferences the handle on first use.
 * Every setter calls setDirty. The XML marshaller and the importer/exporter read and write these
 * fields by name.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.synergy.SynergyRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

public class SynergySourceConfig
	extends SourceConfig<SynergyRepository>
	implements WithWorkDirScript {
    private static final long serialVersionUID = 1L;

    /**
     * This cache is transient, so after Java deserialization it is null and getWorkDirScript
     * rebuilds it from workDirConfigHandle.
     */
    private transient WorkDirScript workDirConfig = null;
    /**
     * The persistent reference to the work directory script; it is the value compared when the
     * script is set.
     */
    protected Handle workDirConfigHandle = null;
    private String projectSpec;
    private String release;
    private String purpose;
    /**
     * Null until set; getIsCheckout and getIsUseExisting then both return false.
     */
    private SynergyStrategyEnum strategyEnum;
    private String workArea;
    private String versions;
    private String tag;
    private String reconf;
    private String checkoutPurpose;

    /*
     * Contructors
     */
    public SynergySourceConfig(Project project, String name) {
        super(project, name);
    }

    public SynergySourceConfig() {
        super();
    }
    
    protected SynergySourceConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Only the settings belonging to the current strategy are copied. A CHECKOUT config drops its
     * work area, and any other strategy, including null, drops the script, versions, reconf and
     * tag. Common attributes are copied last by copyCommonAttributes.
     */
    public SynergySourceConfig duplicate() {
        SynergySourceConfig dupe = new SynergySourceConfig();
        
        dupe.setProjectSpec(getProjectSpec());
        dupe.setRelease(getRelease());
        dupe.setPurpose(getPurpose());
        dupe.setCheckoutPurpose(getCheckoutPurpose());
        
        if (SynergyStrategyEnum.CHECKOUT.equals(this.getStrategyEnum())) {
        	// getWorkDirScript here returns the stored or dereferenced script, because the
        	// strategy is CHECKOUT and not USE_EXISTING.
        	dupe.setWorkDirScript(getWorkDirScript());
	    	dupe.setVersions(getVersions());
	    	dupe.setReconf(getReconf());
	    	dupe.setTag(getTag());
        } else {
        	dupe.setWorkArea(getWorkArea());
        }
        
        dupe.setStrategyEnum(getStrategyEnum());
        
        copyCommonAttributes(dupe);
        return dupe;
    }

    protected Handle getProjectHandle() {
        return projectHandle;
    }

    protected void setProjectHandle(Handle handle) {
        setDirty();
        projectHandle = handle;
    }

	public Class<? extends SynergySourceConfig> getSourceConfigType() {
		return SynergySourceConfig.class;
	}

	public void setWorkDirScript(WorkDirScript workDirConfig) {
		// A null script gives a null handle, so clearing the script is compared the same way as
		// setting one.
		Handle workDirConfigHandle = workDirConfig == null ? null : new Handle(workDirConfig);
		// The fields and dirty state change only when the handles differ: null to null, or equal
		// handles, is a no-op. This avoids marking the config dirty on a repeated set.
		if (this.workDirConfigHandle == null ? workDirConfigHandle != null : !this.workDirConfigHandle.equals(workDirConfigHandle)) {
			setDirty();
			this.workDirConfig = workDirConfig;
			this.workDirConfigHandle = workDirConfigHandle;
		}
	}

	public WorkDirScript getWorkDirScript() {
		WorkDirScript result = null;
		// Under USE_EXISTING a new WorkDirScript is built from the work area on every call; the
		// stored script and handle are ignored and nothing is cached.
		if (this.getStrategyEnum() != null && this.getStrategyEnum().equals(SynergyStrategyEnum.USE_EXISTING)) {
			result = new WorkDirScript(this.getWorkArea());	        
		} else if (workDirConfig == null && workDirConfigHandle != null) {
			workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
			result = workDirConfig;
		} else {
			result = workDirConfig;
		}

		return result;
	}
	
    /**
     * @return the projectSpec
     */
    public String getProjectSpec() {
        return projectSpec;
    }

    /**
     * @param projectSpec the projectSpec to set
     */
    public void setProjectSpec(String projectSpec) {
    	setDirty();
        this.projectSpec = projectSpec;
    }
    
    /**
     * @return the purpose */
    public String getPurpose() {
        return purpose;
    }
    
    /**
     * @param purpose the purpose to set */
    public void setPurpose(String purpose) {
    	setDirty();
        this.purpose = purpose;
    }
    
    /**
     * @return the release */
    public String getRelease() {
        return release;
    }
    
    /**
     * @param release the release to set */
    public void setRelease(String release) {
    	setDirty();
        this.release = release;
    }

	public String getWorkArea() {
		return workArea;
	}

	public void setWorkArea(String workArea) {
		setDirty();
		this.workArea = workArea;
	}

	public SynergyStrategyEnum getStrategyEnum() {
		return strategyEnum;
	}

	public void setStrategyEnum(SynergyStrategyEnum strategyEnum) {
		setDirty();
		this.strategyEnum = strategyEnum;
	}

    /**
     * 
     * @return boolean true if in Checkout Strategy
     */
	public boolean getIsCheckout() {
		boolean result = false;

		// Checking for null first means a config with no strategy reports false rather than
		// failing.
		if (this.getStrategyEnum() != null && this.getStrategyEnum().equals(SynergyStrategyEnum.CHECKOUT)) {
			result = true;
		}
		return result;
	}

    /**
     * 
     * @return boolean true if in Use Existing Workarea Strategy
     */
	public boolean getIsUseExisting() {
		boolean result = false;

		if (this.getStrategyEnum() != null && this.getStrategyEnum().equals(SynergyStrategyEnum.USE_EXISTING)) {
			result = true;
		}
		return result;
	}

	/**
	 * @return the reconf
	 */
	public String getReconf() {
		return reconf;
	}

	/**
	 * @param reconf the reconf to set
	 */
	public void setReconf(String reconf) {
		setDirty();
		this.reconf = reconf;
	}

	public String getCheckoutPurpose() {
		return checkoutPurpose;
	}

	public void setCheckoutPurpose(String checkoutPurpose) {
		setDirty();
		this.checkoutPurpose = checkoutPurpose;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		setDirty();
		this.tag = tag;
	}

	public String getVersions() {
		return versions;
	}

	public void setVersions(String versions) {
		setDirty();
		this.versions = versions;
	}
}
