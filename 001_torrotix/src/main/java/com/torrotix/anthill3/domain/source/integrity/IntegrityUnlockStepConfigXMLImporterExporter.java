/*
 * Declares the XML importer/exporter for Integrity unlock step configs, inheriting all behaviour
 * from StepConfigXMLImporterExporter.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;

public class IntegrityUnlockStepConfigXMLImporterExporter
    extends StepConfigXMLImporterExporter {
}
