package com.torrotix.anthill3.domain.source;

import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.domain.source.file.FileSourceConfig;

import org.junit.Test;

public class SourceConfigTest {

    @Test
    public void aDuplicateStillIgnoresRepositoryTriggers() {
        FileSourceConfig config = new FileSourceConfig();
        config.setIgnoringRepositoryTrigger(true);
        assertTrue(config.duplicate().isIgnoringRepositoryTrigger());
    }
}
