/*
 * Shared base for the tool-specific build command builders, supplying the steps that copy project
 * data into a BuilderCommand. addBuilderProperties adds project properties first and then
 * environment-specific ones for the current project and server group. Each set is filtered to
 * entries flagged for builders, resolved through ParameterResolver, and dropped when the resolved
 * value is empty. addBuilderEnvironmentVariables copies a Builder's name/value pairs into a
 * ShellCommand's environment, with both sides resolved. The getCurrent* overrides and buildDirPath
 * only delegate, so subclasses can call or replace them.
 */
package com.torrotix.anthill3.command.builders;

import com.torrotix.anthill3.command.AnthillRemoteCommandBuilderBase;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.builder.Builder;
import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentProperty;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentPropertyFactory;
import com.torrotix.anthill3.domain.project.prop.ProjectProperty;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.shell.ShellCommand;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.drivers.builders.BuilderCommand;

public class BuilderCommandBuilderBase
extends AnthillRemoteCommandBuilderBase {

    /**
     * Project properties go in before environment-specific ones, so addBuildProperty sees any
     * shared names in that order.
     */
    protected void addBuilderProperties(BuilderCommand command) {
        addProjectBuildProperties(command);
        addEnvironmentSpecificBuilderProperties(command);
    }

    /**
     * With no current project nothing is added; the secure flag of each property is passed along
     * with its resolved value.
     */
    void addProjectBuildProperties(BuilderCommand command) {
        Project project = getCurrentProject();
        if (project != null) {
            ProjectProperty[] projProps = project.getPropertyArray();
            for (ProjectProperty projectProp : projProps) {
                if (projectProp.isPassToBuilders()) {
                    String resolvedValue = resolve(projectProp.getValue());
                    // A value that resolves to empty by StringUtil.isEmpty is left out rather than
                    // sent as a blank property.
                    if (!StringUtil.isEmpty(resolvedValue)) {
                        command.addBuildProperty(projectProp.getName(), resolvedValue,
                            projectProp.isSecure());
                    }
                }
            }
        }
    }

    /**
     * Needs both a current project and a current environment; if either is null no environment
     * properties are added. The secure flag here comes from isSecureValue, not isSecure.
     */
    void addEnvironmentSpecificBuilderProperties(BuilderCommand command) {
        Project project = getCurrentProject();
        ServerGroup serverGroup = getCurrentEnvironment();
        if (project != null && serverGroup != null) {
            ProjectEnvironmentProperty[] envProps =
                restoreAllEnvironmentSpecificProperties(project, serverGroup);
            for (ProjectEnvironmentProperty envProp : envProps) {
                if (envProp.isPassToBuilders()) {
                    String resolvedValue = resolve(envProp.getValue());
                    if (!StringUtil.isEmpty(resolvedValue)) {
                        command.addBuildProperty(envProp.getName(), resolvedValue,
                            envProp.isSecureValue());
                    }
                }
            }
        }
    }

    /**
     * Both the name and the value go through resolve, so names may also hold parameter references;
     * unlike the property methods, empty resolved values are not filtered out.
     */
    protected void addBuilderEnvironmentVariables(ShellCommand command, Builder builder) {
        NameValuePair[] envVarArray = builder.getEnvironmentVariableArray();
        for (NameValuePair envVar : envVarArray) {
            command.addEnvironmentVariable(resolve(envVar.getName()), resolve(envVar.getValue()));
        }
    }

    @Override
    protected ServerGroup getCurrentEnvironment() {
        return super.getCurrentEnvironment();
    }

    @Override
    protected Project getCurrentProject() {
        return super.getCurrentProject();
    }

    /**
     * The checked PersistenceException is rethrown wrapped in the unchecked
     * PersistenceRuntimeException, so callers in the build chain need not declare it.
     */
    protected ProjectEnvironmentProperty[] restoreAllEnvironmentSpecificProperties(
            Project project, ServerGroup environment) {
        ProjectEnvironmentProperty[] result = null;

        try {
            ProjectEnvironmentPropertyFactory factory = ProjectEnvironmentPropertyFactory
                .getInstance();

            result = factory.restoreAllForProjectAndServerGroup(project, environment);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        return result;
    }

    /**
     * All parameter resolution in this hierarchy goes through ParameterResolver.resolve via this
     * method.
     */
    @Override
    protected String resolve(String string) {
        String result = ParameterResolver.resolve(string);
        return result;
    }

    protected Path buildDirPath(Path path, String offset) {
        return PathBuilder.buildDirPath(path, offset);
    }
}
