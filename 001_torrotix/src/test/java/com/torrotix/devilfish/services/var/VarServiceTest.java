/*
 * Persists a VarService holding a case-insensitive variable (the third setVarValue argument is
 * false) into a temporary folder given by VAR_DIR. It then restores into a new instance and
 * expects the variable to be found by a lower-case name.
 */
package com.torrotix.devilfish.services.var;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VarServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void caseInsensitiveVariableStaysCaseInsensitiveWhenRestored() throws Exception {
        VarService saved = new VarService(null);
        saved.setVarValue(VarService.VAR_DIR, tmp.getRoot().getPath());
        saved.setVarValue("Build.Host", "host1", false);
        saved.persist();

        VarService restored = new VarService(null);
        restored.setVarValue(VarService.VAR_DIR, tmp.getRoot().getPath());
        restored.restore();
        assertEquals("host1", restored.getVarValue("build.host"));
        // VAR_DIR was set without the flag, so its upper-cased name is expected not to match.
        assertNull(restored.getVarValue(VarService.VAR_DIR.toUpperCase()));
    }
}
