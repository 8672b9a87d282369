package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.upgrade.PluginMigrationStrategy;
import com.torrotix.anthill3.domain.plugin.upgrade.PluginMigrationXML;
import com.torrotix.anthill3.domain.plugin.upgrade.StepTypeMigration;
import com.torrotix.anthill3.domain.property.PropertyDefinition;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.plugin.PluginValidationException;
import com.torrotix.command.plugin.PluginArgument;
import com.torrotix.command.plugin.PluginArgumentType;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.license.LicenseValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Loads a plugin zip file into the server: a new plugin is created, a newer version (UPGRADE) or
 * a changed file of the same version (PATCH) updates the loaded plugin and migrates the stored
 * configuration that uses it.
 *
 * <p>The zip must be signed: the constructor rejects a zip without <code>plugin.sig</code> and
 * checks every entry against it with PluginSignatureValidator before reading anything else.
 *
 * <p>The zip holds the descriptor <code>plugin.xml</code>, parsed namespace aware. Its root
 * <code>plugin</code> must declare a default namespace (any URI; no prefixes), which the patch
 * migration uses to address its elements:
 * <pre>
 * &lt;plugin xmlns="..."&gt;
 *   &lt;id&gt;com.example.tool&lt;/id&gt;
 *   &lt;version&gt;3&lt;/version&gt;
 *   &lt;type&gt;integration&lt;/type&gt;           source | integration | property | server-plugin
 *   &lt;name&gt;Tool&lt;/name&gt;
 *   &lt;description&gt;...&lt;/description&gt;
 *   &lt;property-group type="integration"&gt;
 *     &lt;description&gt;...&lt;/description&gt;
 *     &lt;validation-script language="beanshell"&gt;...&lt;/validation-script&gt;
 *     &lt;property-text name="url" label="URL" required="true" default="..." hidden="false"
 *                    pass-in-env="true" script-language="..." value-group-type="..."&gt;
 *       &lt;description&gt;...&lt;/description&gt;
 *       &lt;value label="Fast"&gt;fast&lt;/value&gt;   (allowed values of select properties)
 *     &lt;/property-text&gt;
 *   &lt;/property-group&gt;
 *   &lt;step-type name="Run Tool" scm-type="populate"&gt;   scm-type is optional
 *     &lt;description&gt;...&lt;/description&gt;
 *     &lt;tag&gt;Tools/Example&lt;/tag&gt;
 *     &lt;properties&gt;(property elements as above)&lt;/properties&gt;
 *     &lt;validation-script language="..."&gt;...&lt;/validation-script&gt;
 *     &lt;command&gt;
 *       &lt;arg file="bin/run.sh"/&gt; &lt;arg value="--verbose"/&gt;
 *       &lt;env name="TOOL_HOME" file="tool"/&gt; &lt;env name="MODE" value="fast"/&gt;
 *     &lt;/command&gt;
 *   &lt;/step-type&gt;
 * &lt;/plugin&gt;
 * </pre>
 * A property element is named <code>property-</code> and the property type in lower case with
 * "-" for "_", e.g. property-secure, property-multi-select, property-dyn-property-value-group.
 *
 * <p>An optional <code>upgrade.xml</code> describes how configuration of earlier versions is
 * migrated: its root holds <code>migrate</code> elements, each read by PluginMigrationXML
 * (attribute to-version; property-group and step-type children whose property elements carry
 * name, old and default).
 */
public class PluginLoader {

    private static final Logger log = Logger.getLogger(PluginLoader.class);

    /**
     * How a plugin file relates to the plugins already loaded.
     */
    public enum PluginStatus {
        /** No plugin with this id is loaded. */
        NEW,
        /** A lower version of the plugin is loaded. */
        UPGRADE,
        /** The same version is loaded from a different file. */
        PATCH,
        /** The same version is loaded from an identical file. */
        NO_CHANGE
    }

    /** Name of the descriptor entry in the plugin zip. */
    public static final String PLUGIN_DESCRIPTOR = "plugin.xml";

    /** Name of the optional migration entry in the plugin zip. */
    public static final String UPGRADE_DESCRIPTOR = "upgrade.xml";

    private static final String PROPERTY_TAG_PREFIX = "property-";

    private final File pluginFile;
    private final Element descriptor;
    private final Element upgradeDescriptor;
    private final String pluginHash;
    private final String pluginId;
    private final int pluginVersion;
    private final PluginType pluginType;
    private final PluginStatus status;

    /**
     * The loaded plugin for UPGRADE, PATCH and NO_CHANGE, the created one after loadNewPlugin.
     */
    private Plugin plugin;
    private boolean upgradeLoaded = false;

    /**
     * Checks the signature of the file, reads its descriptor and compares it with the plugin
     * already loaded under the same id.
     *
     * @param pluginFile the plugin zip
     * @throws PluginValidationException when the zip is unsigned, an entry does not match the
     * signature, the descriptor is missing or invalid, or the version is older than the loaded
     * one
     * @throws LicenseValidationException when plugin.sig is not signed with the bundled key
     * @throws GeneralSecurityException when the signature cannot be checked
     * @throws IOException when the zip cannot be read
     * @throws PersistenceException when the loaded plugin cannot be looked up
     */
    public PluginLoader(File pluginFile)
    throws IOException, PluginValidationException, LicenseValidationException,
            GeneralSecurityException, PersistenceException {
        this.pluginFile = pluginFile;

        ZipFile zip = new ZipFile(pluginFile);
        try {
            PluginSignatureValidator validator = new PluginSignatureValidator(zip);
            if (!validator.isSigned()) {
                throw new PluginValidationException("Plugin file " + pluginFile.getName()
                        + " is not signed: it has no " + PluginSignatureValidator.PLUGIN_SIG_FILE);
            }
            validator.validateSignature();

            Element root = readXml(zip, PLUGIN_DESCRIPTOR);
            if (root == null) {
                throw new PluginValidationException("Plugin file " + pluginFile.getName()
                        + " has no " + PLUGIN_DESCRIPTOR);
            }
            this.descriptor = root;
            this.upgradeDescriptor = readXml(zip, UPGRADE_DESCRIPTOR);
        }
        finally {
            zip.close();
        }

        if (!"plugin".equals(descriptor.getLocalName()) || descriptor.getNamespaceURI() == null) {
            throw new PluginValidationException(PLUGIN_DESCRIPTOR
                    + " must have a root element 'plugin' in a default namespace");
        }
        this.pluginId = trimToNull(DOMUtils.getFirstChildText(descriptor, "id"));
        if (pluginId == null) {
            throw new PluginValidationException(PLUGIN_DESCRIPTOR + " has no id");
        }
        this.pluginVersion = parseVersion(DOMUtils.getFirstChildText(descriptor, "version"));
        this.pluginType = parsePluginType(DOMUtils.getFirstChildText(descriptor, "type"));
        this.pluginHash = hash(pluginFile);

        this.plugin = PluginFactory.getInstance().restoreForPluginId(pluginId);
        if (plugin == null) {
            status = PluginStatus.NEW;
        }
        else {
            if (plugin.getPluginType() != pluginType) {
                throw new PluginValidationException("Plugin " + pluginId + " is loaded as type "
                        + plugin.getPluginType() + ", the file gives type " + pluginType);
            }
            int loadedVersion = plugin.getPluginVersion().intValue();
            if (pluginVersion > loadedVersion) {
                status = PluginStatus.UPGRADE;
            }
            else if (pluginVersion < loadedVersion) {
                throw new PluginValidationException("Plugin " + pluginId + " version "
                        + pluginVersion + " is older than the loaded version " + loadedVersion);
            }
            else if (pluginHash.equals(plugin.getPluginHash())) {
                status = PluginStatus.NO_CHANGE;
            }
            else {
                status = PluginStatus.PATCH;
            }
        }
    }

    public PluginStatus getLoadStatus() {
        return status;
    }

    /**
     * @return the plugin with this file's id: the loaded one, or after loadNewPlugin the new one;
     * null for a NEW plugin not yet loaded
     */
    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Creates the plugin with its property groups and step types and stores it in the current
     * unit of work. The caller moves the file into the plugin directory.
     */
    public void loadNewPlugin() throws PluginValidationException {
        if (status != PluginStatus.NEW) {
            throw new IllegalStateException("Plugin " + pluginId + " is already loaded");
        }
        Plugin result = createPlugin(pluginType);
        result.setPluginId(pluginId);
        result.setPluginType(pluginType);
        updatePluginHeader(result);

        for (Element groupElem : DOMUtils.getChildElementList(descriptor, "property-group")) {
            PluginPropertyDefinitionGroup group = new PluginPropertyDefinitionGroup(result);
            group.setGroupType(groupElem.getAttribute("type"));
            result.addPropertyDefintionGroup(group);
            updateGroup(group, groupElem, DOMUtils.getChildElementList(groupElem));
        }
        for (Element stepElem : DOMUtils.getChildElementList(descriptor, "step-type")) {
            StepType stepType = new StepType(result);
            updateStepType(stepType, stepElem);
            result.addStepType(stepType);
        }

        plugin = result;
        plugin.store();
    }

    /**
     * Updates the loaded plugin to this file's descriptor and migrates the stored configuration
     * of its property groups and step types (renamed and dropped properties and step types, new
     * defaults) following upgrade.xml, or for a PATCH the descriptor alone. Step types the new
     * version no longer has are deleted. Configuration that fails validation afterwards is
     * logged. Everything is stored in the current unit of work; commitUpgrade then replaces the
     * plugin file.
     */
    public void loadUpgrade() throws PluginValidationException, PersistenceException {
        if (status != PluginStatus.UPGRADE && status != PluginStatus.PATCH) {
            throw new IllegalStateException("Plugin " + pluginId + " has no upgrade to load (" + status + ")");
        }

        // The strategy must see the plugin as it stands before the update.
        List<PluginMigrationXML> migrations = new ArrayList<PluginMigrationXML>();
        if (upgradeDescriptor != null) {
            for (Element migration : DOMUtils.getChildElementList(upgradeDescriptor, "migrate")) {
                migrations.add(new PluginMigrationXML(migration));
            }
        }
        PluginMigrationStrategy strategy;
        try {
            strategy = new PluginMigrationStrategy(plugin, descriptor, migrations);
        }
        catch (NumberFormatException e) {
            throw new PluginValidationException("Invalid version in " + PLUGIN_DESCRIPTOR
                    + " or " + UPGRADE_DESCRIPTOR + ": " + e.getMessage());
        }

        for (Element groupElem : DOMUtils.getChildElementList(descriptor, "property-group")) {
            String groupType = groupElem.getAttribute("type");
            PluginPropertyDefinitionGroup group = plugin.getPropertyDefinitionGroup(groupType);
            if (group == null) {
                group = new PluginPropertyDefinitionGroup(plugin);
                group.setGroupType(groupType);
                plugin.addPropertyDefintionGroup(group);
            }
            updateGroup(group, groupElem, DOMUtils.getChildElementList(groupElem));
        }

        Map<String, Element> stepElems = new LinkedHashMap<String, Element>();
        for (Element stepElem : DOMUtils.getChildElementList(descriptor, "step-type")) {
            stepElems.put(stepElem.getAttribute("name"), stepElem);
        }
        List<StepType> updated = new ArrayList<StepType>();
        for (StepType stepType : new ArrayList<StepType>(plugin.getStepTypes())) {
            StepTypeMigration migration = strategy.getStepTypeMigration(stepType.getName());
            Element stepElem = (migration == null) ? null : stepElems.remove(migration.getTargetName());
            if (stepElem == null) {
                log.warn("Plugin " + pluginId + " version " + pluginVersion
                        + " drops step type " + stepType.getName());
                plugin.removeStepType(stepType);
                plugin.removePropertyDefinitionGroup(stepType.getPropertyDefinitionGroup());
                stepType.delete();
            }
            else {
                updateStepType(stepType, stepElem);
                updated.add(stepType);
            }
        }
        for (Element stepElem : stepElems.values()) {
            StepType stepType = new StepType(plugin);
            updateStepType(stepType, stepElem);
            plugin.addStepType(stepType);
        }

        updatePluginHeader(plugin);
        strategy.applyToConfiguration(plugin);
        logBroken(strategy);

        plugin.store();
        for (StepType stepType : updated) {
            stepType.store();
        }
        upgradeLoaded = true;
    }

    /**
     * Moves the file into the plugin directory as &lt;id&gt;_&lt;version&gt;.zip and deletes the
     * files of the versions it replaces. If the move fails the replaced files are put back and
     * an IOException is thrown.
     */
    public void commitUpgrade() throws IOException {
        if (!upgradeLoaded) {
            throw new IllegalStateException("loadUpgrade() must be called before commitUpgrade()");
        }
        File pluginDir = new File(VarService.getInstance().getVarValue("anthill3/plugin.dir"));
        File finalFile = new File(pluginDir, pluginId + "_" + pluginVersion + ".zip");

        RollBackFileDelete replaced = new RollBackFileDelete();
        File[] oldFiles = pluginDir.listFiles(new PluginIdFileFilter(pluginId));
        if (oldFiles != null) {
            String prefix = pluginId + "_";
            for (File oldFile : oldFiles) {
                // The filter also accepts the files of a plugin whose id merely starts with this
                // id and "_", so only <id>_<number>.zip is taken.
                if (oldFile.getName().substring(prefix.length()).matches("\\d+\\.zip")) {
                    replaced.renameAndScheduleForDelete(oldFile);
                }
            }
        }

        if (!pluginFile.renameTo(finalFile)) {
            replaced.rollBack();
            throw new IOException("Failed to move plugin file (" + pluginFile + ") to ("
                    + finalFile + ")");
        }
        replaced.doDelete();
        log.info("Loaded plugin " + pluginId + " version " + pluginVersion + " from " + finalFile);
    }

    //--------------------------------------------------------------------------
    // descriptor
    //--------------------------------------------------------------------------

    private void updatePluginHeader(Plugin target) {
        target.setPluginVersion(Integer.valueOf(pluginVersion));
        target.setPluginHash(pluginHash);
        String name = trimToNull(DOMUtils.getFirstChildText(descriptor, "name"));
        target.setName(name == null ? pluginId : name);
        target.setDescription(trimToNull(DOMUtils.getFirstChildText(descriptor, "description")));
    }

    /**
     * Sets the group's description and validation script and makes its property definitions
     * those of the property elements, in their order. A definition of the same name and type is
     * kept and updated; others are replaced.
     */
    private void updateGroup(PluginPropertyDefinitionGroup group, Element groupElem,
            List<Element> propertyElems) throws PluginValidationException {
        if (DOMUtils.getFirstChild(groupElem, "description") != null) {
            group.setDescription(trimToNull(DOMUtils.getFirstChildText(groupElem, "description")));
        }
        Element scriptElem = DOMUtils.getFirstChild(groupElem, "validation-script");
        group.setValidationScriptLanguage(DOMUtils.getAttribute(scriptElem, "language"));
        group.setValidationScript(DOMUtils.getChildText(scriptElem));

        Map<String, PluginPropertyDefinition> existing = new HashMap<String, PluginPropertyDefinition>();
        for (PluginPropertyDefinition def : group.getPropertyDefinitions()) {
            existing.put(def.getName(), def);
        }

        int index = 0;
        for (Element propElem : propertyElems) {
            if (!propElem.getTagName().startsWith(PROPERTY_TAG_PREFIX)) {
                continue;
            }
            PropertyDefinition.TYPE type = parsePropertyType(propElem.getTagName());
            String name = trimToNull(propElem.getAttribute("name"));
            if (name == null) {
                throw new PluginValidationException("A " + propElem.getTagName()
                        + " element in " + PLUGIN_DESCRIPTOR + " has no name");
            }
            PluginPropertyDefinition def = existing.remove(name);
            if (def != null && def.getType() != type) {
                group.removePropertyDefinition(def);
                def = null;
            }
            if (def == null) {
                def = new PluginPropertyDefinition();
                def.setName(name);
                def.setType(type);
            }
            updatePropertyDefinition(def, propElem);
            group.addPropertyDefinition(index++, def);
        }
        for (PluginPropertyDefinition removed : existing.values()) {
            group.removePropertyDefinition(removed);
        }
    }

    private void updatePropertyDefinition(PluginPropertyDefinition def, Element propElem) {
        def.setLabel(DOMUtils.getAttribute(propElem, "label"));
        def.setDescription(trimToNull(DOMUtils.getFirstChildText(propElem, "description")));
        def.setDefaultValue(DOMUtils.getAttribute(propElem, "default"));
        def.setRequired(Boolean.valueOf(propElem.getAttribute("required")).booleanValue());
        def.setHidden(Boolean.valueOf(propElem.getAttribute("hidden")).booleanValue());
        def.setPassInEnv(Boolean.valueOf(propElem.getAttribute("pass-in-env")).booleanValue());
        def.setScriptLanguage(DOMUtils.getAttribute(propElem, "script-language"));
        def.setValueGroupType(DOMUtils.getAttribute(propElem, "value-group-type"));

        List<Element> valueElems = DOMUtils.getChildElementList(propElem, "value");
        String[] values = null;
        String[] labels = null;
        if (!valueElems.isEmpty()) {
            values = new String[valueElems.size()];
            labels = new String[valueElems.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = DOMUtils.getChildText(valueElems.get(i));
                String label = DOMUtils.getAttribute(valueElems.get(i), "label");
                labels[i] = (label == null) ? values[i] : label;
            }
        }
        def.setAllowedValues(values);
        def.setAllowedValueLabels(labels);
    }

    private void updateStepType(StepType stepType, Element stepElem) throws PluginValidationException {
        String name = trimToNull(stepElem.getAttribute("name"));
        if (name == null) {
            throw new PluginValidationException("A step-type in " + PLUGIN_DESCRIPTOR + " has no name");
        }
        stepType.setName(name);
        stepType.setDescription(trimToNull(DOMUtils.getFirstChildText(stepElem, "description")));

        String scmType = trimToNull(stepElem.getAttribute("scm-type"));
        StepTypeType type = null;
        if (scmType != null) {
            try {
                type = StepTypeType.valueOf("SCM_" + scmType.toUpperCase().replace('-', '_'));
            }
            catch (IllegalArgumentException e) {
                throw new PluginValidationException("Unknown scm-type '" + scmType
                        + "' of step type " + name);
            }
        }
        stepType.setType(type);

        List<String> tags = new ArrayList<String>();
        for (Element tagElem : DOMUtils.getChildElementList(stepElem, "tag")) {
            tags.add(DOMUtils.getChildText(tagElem).trim());
        }
        try {
            stepType.setTags(tags.toArray(new String[tags.size()]));
        }
        catch (IllegalArgumentException e) {
            throw new PluginValidationException("Step type " + name + ": " + e.getMessage());
        }

        List<PluginArgument> commandArgs = new ArrayList<PluginArgument>();
        Map<String, PluginArgument> envArgs = new HashMap<String, PluginArgument>();
        Element commandElem = DOMUtils.getFirstChild(stepElem, "command");
        for (Element argElem : DOMUtils.getChildElementList(commandElem, "arg")) {
            commandArgs.add(parseArgument(argElem));
        }
        for (Element envElem : DOMUtils.getChildElementList(commandElem, "env")) {
            envArgs.put(envElem.getAttribute("name"), parseArgument(envElem));
        }
        stepType.setCommandArgs(commandArgs);
        stepType.setEnvArgs(envArgs);

        List<Element> propertyElems = new ArrayList<Element>();
        for (Element propsElem : DOMUtils.getChildElementList(stepElem, "properties")) {
            propertyElems.addAll(DOMUtils.getChildElementList(propsElem));
        }
        updateGroup(stepType.getPropertyDefinitionGroup(), stepElem, propertyElems);
    }

    /**
     * An element with a file attribute gives a FILE argument, otherwise its value attribute
     * gives a VALUE argument.
     */
    private PluginArgument parseArgument(Element argElem) {
        String file = DOMUtils.getAttribute(argElem, "file");
        if (file != null) {
            return new PluginArgument(PluginArgumentType.FILE, file);
        }
        return new PluginArgument(PluginArgumentType.VALUE, DOMUtils.getAttribute(argElem, "value"));
    }

    private PropertyDefinition.TYPE parsePropertyType(String tagName) throws PluginValidationException {
        String typeName = tagName.substring(PROPERTY_TAG_PREFIX.length()).toUpperCase().replace('-', '_');
        try {
            return PropertyDefinition.TYPE.valueOf(typeName);
        }
        catch (IllegalArgumentException e) {
            throw new PluginValidationException("Unknown property element " + tagName
                    + " in " + PLUGIN_DESCRIPTOR);
        }
    }

    private PluginType parsePluginType(String text) throws PluginValidationException {
        String value = trimToNull(text);
        if (value == null) {
            throw new PluginValidationException(PLUGIN_DESCRIPTOR + " has no type");
        }
        try {
            return PluginType.valueOf(value.toUpperCase().replace('-', '_'));
        }
        catch (IllegalArgumentException e) {
            throw new PluginValidationException("Unknown plugin type '" + value + "' in " + PLUGIN_DESCRIPTOR);
        }
    }

    private int parseVersion(String text) throws PluginValidationException {
        String value = trimToNull(text);
        try {
            int result = Integer.parseInt(value);
            if (result < 0) {
                throw new NumberFormatException();
            }
            return result;
        }
        catch (NumberFormatException e) {
            throw new PluginValidationException(PLUGIN_DESCRIPTOR + " has no valid version: " + value);
        }
    }

    private Plugin createPlugin(PluginType type) {
        switch (type) {
            case SOURCE:
                return new SourceControlPlugin();
            case INTEGRATION:
                return new IntegrationPlugin();
            case PROPERTY:
                return new PropertyPlugin();
            case SERVER_PLUGIN:
                return new ServerPlugin();
            default:
                throw new IllegalStateException("unknown type " + type);
        }
    }

    private void logBroken(PluginMigrationStrategy strategy) {
        for (JobConfig job : strategy.getBrokenJobs()) {
            log.warn("After loading plugin " + pluginId + " version " + pluginVersion
                    + ", job " + job.getName() + " has invalid step configuration");
        }
        for (PropertyValueGroup group : strategy.getBrokenIntegrations()) {
            log.warn("After loading plugin " + pluginId + " version " + pluginVersion
                    + ", integration " + group.getName() + " has invalid configuration");
        }
        for (Object repo : strategy.getBrokenRepos()) {
            log.warn("After loading plugin " + pluginId + " version " + pluginVersion
                    + ", repository " + repo + " has invalid configuration");
        }
        for (Object sourceConfig : strategy.getBrokenSourceConfigs()) {
            log.warn("After loading plugin " + pluginId + " version " + pluginVersion
                    + ", source config " + sourceConfig + " has invalid configuration");
        }
        for (Object project : strategy.getBrokenProjects()) {
            log.warn("After loading plugin " + pluginId + " version " + pluginVersion
                    + ", project " + project + " has invalid property configuration");
        }
    }

    //--------------------------------------------------------------------------
    // files
    //--------------------------------------------------------------------------

    /**
     * @return the root element of the zip entry parsed namespace aware, null when there is no
     * such entry
     */
    private static Element readXml(ZipFile zip, String entryName)
    throws IOException, PluginValidationException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            return null;
        }
        InputStream in = zip.getInputStream(entry);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            return document.getDocumentElement();
        }
        catch (ParserConfigurationException e) {
            throw new IOException("Could not create an XML parser: " + e.getMessage(), e);
        }
        catch (SAXException e) {
            throw new PluginValidationException("Could not parse " + entryName + ": " + e.getMessage());
        }
        finally {
            IO.close(in);
        }
    }

    /**
     * @return the SHA-256 digest of the file in lowercase hex
     */
    private static String hash(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return DigestUtils.sha256Hex(in);
        }
        finally {
            IO.close(in);
        }
    }

    private static String trimToNull(String text) {
        if (text == null) {
            return null;
        }
        String result = text.trim();
        return result.length() == 0 ? null : result;
    }
}
