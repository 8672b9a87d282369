/*
 * Configuration for the SVN get-users step: buildStep yields an SvnGetUsersStep that carries the
 * common step attributes, and duplicate copies only those attributes.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.svn.SvnGetUsersStep;

public class SvnGetUsersStepConfig extends GetUsersStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    public SvnGetUsersStepConfig() {

    }

    protected SvnGetUsersStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        SvnGetUsersStep result = new SvnGetUsersStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        SvnGetUsersStepConfig result = new SvnGetUsersStepConfig();
        // This class declares no fields, so nothing beyond the common attributes is copied here.
        super.duplicateCommonAttributes(result);

        return result;
    }
}
