/*
 * Callback that DependencyResolution invokes, with the build life it selected, once enough
 * candidate builds have completed to decide.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;

public interface DependencyResolutionListener {

    void dependencyResolved(CodestationCompatableBuildLife buildLife);

}
