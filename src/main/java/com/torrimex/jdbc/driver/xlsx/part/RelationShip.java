package com.torrimex.jdbc.driver.xlsx.part;

/**
 * An object representation of a relation between part of the zip
 */
public class RelationShip {
	
	private String id;
	private String relationType;
	private String target;
	/**
	 * Holds the TargetMode read from the relations file or, when none was read first, the internal
	 * target constant.
	 */
	private String targetMode;
	
	/**
	 * Constructor
	 * @param id the relation id
	 * @param relationType the type relation
	 * @param target the target
	 * @param targetMode the target mode
	 */
	public RelationShip(String id, String relationType, String target, String targetMode) {
		// Fields are set once and have no setters, so a relation never changes after construction.
		this.id = id;
		this.relationType = relationType;
		this.target = target;
		this.targetMode = targetMode;
	}

	/**
	 * 
	 * @return the relation id
	 */
	public String getId() {
		return id;
	}

	/**
	 * 
	 * @return the type relation
	 */
	public String getRelationType() {
		return relationType;
	}

	/**
	 * 
	 * @return the target
	 */
	public String getTarget() {
		return target;
	}

	/**
	 * 
	 * @return the target mode
	 */
	public String getTargetMode() {
		return targetMode;
	}
	
}
