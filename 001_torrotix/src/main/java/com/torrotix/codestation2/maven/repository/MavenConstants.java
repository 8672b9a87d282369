package com.torrotix.codestation2.maven.repository;

/**
 * Property names under which projects, workflows and build lives store Maven coordinates.
 */
public interface MavenConstants {
    
    // property name for the maven identifier triple
    public static final String MAVEN_IDENTIFIER = "maven-identifier";
    
    // property names for the different pieces of the maven identifier triple
    public static final String GROUP_ID = "groupId";
    public static final String ARTIFACT_ID = "artifactId";
    public static final String VERSION_ID = "versionId";
}
