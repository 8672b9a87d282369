/*
 * Checks that duplicate() on source configs carries settings over: the ignore-trigger flag of a
 * file config, the five Dimensions fields, and TFS modules. The copy must own its TFS modules as
 * new objects, while the original's module stays with the original.
 */
package com.torrotix.anthill3.domain.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.source.dimensions.DimensionsSourceConfig;
import com.torrotix.anthill3.domain.source.file.FileSourceConfig;
import com.torrotix.anthill3.domain.source.tfs.TfsSourceConfig;

import org.junit.Test;

public class SourceConfigTest {

    @Test
    public void aDuplicateStillIgnoresRepositoryTriggers() {
        FileSourceConfig config = new FileSourceConfig();
        config.setIgnoringRepositoryTrigger(true);
        assertTrue(config.duplicate().isIgnoringRepositoryTrigger());
    }

    @Test
    public void aDuplicateKeepsTheDimensionsSettings() {
        DimensionsSourceConfig config = new DimensionsSourceConfig();
        config.setProductId("PAYROLL");
        config.setWorksetName("PAYROLL:MAIN");
        config.setBaselineName("PAYROLL:BL_1");
        config.setPartName("PAYROLL:ALL");
        config.setTemplateId("STANDARD");
        // Each field gets a distinct value, so a copy that swapped two fields would fail.
        DimensionsSourceConfig copy = config.duplicate();
        assertEquals("PAYROLL", copy.getProductId());
        assertEquals("PAYROLL:MAIN", copy.getWorksetName());
        assertEquals("PAYROLL:BL_1", copy.getBaselineName());
        assertEquals("PAYROLL:ALL", copy.getPartName());
        assertEquals("STANDARD", copy.getTemplateId());
    }

    @Test
    public void aTfsDuplicateCopiesTheModulesAndLeavesTheOriginalsOwned() {
        TfsSourceConfig config = new TfsSourceConfig();
        TfsModule module = new TfsModule();
        module.setServerPath("$/Payroll/Main");
        config.addModule(module);
        TfsSourceConfig copy = config.duplicate();
        // The original module still points at the original config, so duplicating must not
        // re-parent it onto the copy.
        assertSame(config, module.getOwner());
        assertEquals("$/Payroll/Main", copy.getModuleArray()[0].getServerPath());
        // The copy's module belongs to the copy, so it cannot be the original module object, whose
        // owner was just checked.
        assertSame(copy, copy.getModuleArray()[0].getOwner());
    }
}
