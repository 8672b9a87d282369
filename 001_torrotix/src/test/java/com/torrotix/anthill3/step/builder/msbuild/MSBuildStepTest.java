/*
 * Checks that a property given as a bare name with no value reaches the MSBuild builder, trimmed
 * and with a null value.
 */
package com.torrotix.anthill3.step.builder.msbuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.anthill3.domain.builder.NameValuePair;

import org.junit.Test;

public class MSBuildStepTest {

    @Test
    public void propertyWithoutValueReachesTheBuilder() {
        MSBuildStep step = new MSBuildStep();
        // " DEBUG " has spaces on both sides and no value; the builder is expected to hold "DEBUG"
        // with a null value.
        step.addProperty(new NameValuePair(" DEBUG "));

        NameValuePair[] properties = step.getMSBuildBuilder().getPropertyArray();

        assertEquals(1, properties.length);
        assertEquals("DEBUG", properties[0].getName());
        assertNull(properties[0].getValue());
    }
}
