package com.torrotix.drivers.builders.msbuild;

/**
 * The verbosity levels of MSBuild's /verbosity switch; the value is the switch's argument.
 */
public enum MSBuildVerbosity {
    QUIET("quiet"),
    MINIMAL("minimal"),
    NORMAL("normal"),
    DETAILED("detailed"),
    DIAGNOSTIC("diagnostic");

    private final String value;

    private MSBuildVerbosity(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the verbosity of the value (case is ignored), or null for null
     * @throws IllegalArgumentException for an unknown value
     */
    public static MSBuildVerbosity forValue(String value) {
        MSBuildVerbosity result = null;
        if (value != null) {
            for (MSBuildVerbosity verbosity : values()) {
                if (verbosity.value.equalsIgnoreCase(value.trim())) {
                    result = verbosity;
                }
            }
            if (result == null) {
                throw new IllegalArgumentException("Unknown MSBuild verbosity: " + value);
            }
        }
        return result;
    }
}
