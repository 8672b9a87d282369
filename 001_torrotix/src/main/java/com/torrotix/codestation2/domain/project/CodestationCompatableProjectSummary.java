/*
 * Holds a serializable snapshot of a project's id, type, name, related Anthill project id and
 * lifecycle model id, set once in the constructor and read back through getters with no other
 * logic.
 */
package com.torrotix.codestation2.domain.project;

import java.io.Serializable;

public class CodestationCompatableProjectSummary implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Long id;
	private String type;
	private String name;

	private Long anthillProjectId;
	private Long lifeCycleModelId;
	
	/**
	 * Stores each argument as given, nulls included, and nothing changes the values afterwards.
	 */
	public CodestationCompatableProjectSummary(
			Long id,
			String type,
			String name,
			Long anthillProjectId,
			Long lifeCycleModelId) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.anthillProjectId = anthillProjectId;
		this.lifeCycleModelId = lifeCycleModelId;
	}

	public Long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Long getAnthillProjectId() {
		return anthillProjectId;
	}
	
	public Long getLifeCycleModelId() {
		return lifeCycleModelId;
	}
}
