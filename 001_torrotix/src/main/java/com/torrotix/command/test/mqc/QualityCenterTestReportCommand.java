package com.torrotix.command.test.mqc;

import java.util.Set;

/**
 * Reads a Quality Center test set and the status of its tests' last runs.
 */
public class QualityCenterTestReportCommand extends QualityCenterCommand {

    private static final long serialVersionUID = -8127710035391424018L;

    public QualityCenterTestReportCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getMode() {
        return "report";
    }
}
