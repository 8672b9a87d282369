/*
 * Builds gzip-compressed tar archives by placing a gzip layer under the tar stream and otherwise
 * reusing TarBuilder unchanged.
 */
package com.torrotix.codestation2.server.archivers;

import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class TgzBuilder extends TarBuilder {

    public TgzBuilder(
            CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set,
            CodestationRepositoryFileHelper helper) {
        
        super(life, set, helper);
    }
    
    @Override
    protected OutputStream createArchiveStream(
            OutputStream out) throws IOException {

        // The tar stream writes into the gzip stream, so the result is still a
        // TarArchiveOutputStream and the inherited writeItem cast keeps working.
        return super.createArchiveStream(new GzipCompressorOutputStream(out));
    }
}
