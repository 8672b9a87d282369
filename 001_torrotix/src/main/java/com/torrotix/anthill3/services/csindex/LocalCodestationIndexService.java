/*
 * Keeps a Lucene index of build-life artifacts, workflows and Codestation projects, and answers
 * hash and keyword searches against it. Artifact documents are keyed by build life id, kind,
 * artifact set and path. Workflow and project documents are keyed by projectId and docType, so
 * searches can join artifact hits back to their owning project. Each indexing entry point first
 * checks the noindex property rules. Indexing a workflow or project that comes back as new then
 * indexes all of its build lives, and evicts each one from the current unit of work after use. A
 * full rebuild clears the index and refills it on one background daemon thread, guarded by an
 * atomic flag.
 */
package com.torrotix.anthill3.services.csindex;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.CodestationPathHelper;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.Validate;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;

/**
 * Documents carry a docType of artifact, workflow or csproject. The type field is A for workflows
 * and build lives of the main domain and C for Codestation ones.
 */
public class LocalCodestationIndexService extends CodestationIndexService {
    /**
     * Used both as the analyzed index field that keyword searches parse against and as the
     * property name read from workflows and projects.
     */
    protected static final String PROPERTY_KEYWORDS = "keywords";
    /**
     * A property value that Boolean.parseBoolean reads as true, such as "TRUE" but not "yes",
     * keeps the owning object out of the index.
     */
    protected static final String PROPERTY_NOINDEX = "noindex";
    /**
     * Caps the hits for hash searches and for the first keyword query, and is what getMaxResults
     * reports.
     */
    private static final int MAX_RESULTS = 100;
    private static final String MAVEN_GROUP_ID_PROPERTY = "maven.groupId";
    private static final String MAVEN_ARTIFACT_ID_PROPERTY = "maven.artifactId";

    /**
     * Names a system property that holds a comma-separated list of relative file paths inside a
     * Codestation artifact set directory; the text of those files is added to the project
     * keywords.
     */
    private static final String CSPROJECT_KEYWORD_FILES_PROPERTY = "codestation.csProject.keywordFiles";

    /**
     * True while an IndexRebuilder thread is running; rebuildIndex uses compareAndSet so at most
     * one rebuild runs at a time.
     */
    private final AtomicBoolean rebuilding;
    private final IndexService indexService;
    /**
     * Sanitized, relative paths read once from the system property at construction, so later
     * changes to the property are not seen by this instance.
     */
    private final List<String> csProjectKeywordFiles;

    /**
     * Opens a file-system Lucene directory at the given location and hands it to the IndexService
     * that does all reads and writes.
     */
    public LocalCodestationIndexService(File indexDirFile) throws IOException  {
        FSDirectory fsDir = FSDirectory.open(indexDirFile);
        this.rebuilding = new AtomicBoolean();
        this.indexService = new IndexService(fsDir);
        this.csProjectKeywordFiles = Collections.unmodifiableList(getCsProjectKeywordFiles());
    }

    /**
     * Delegates to the IndexService; awaitShutdown can then block until it finishes.
     */
    public void shutdown() {
        this.indexService.shutdown();
    }

    public void awaitShutdown() throws InterruptedException {
        this.indexService.awaitShutdown();
    }

    @Override
    public void deleteBuildLife(CodestationCompatableBuildLife buildLife) throws IndexException {
        try {
            String type;
            // A BuildLife maps to type A and a CodestationBuildLife to type C, matching the type
            // values written on artifact documents.
            if (buildLife instanceof BuildLife) {
                type = "A";
            }
            else if (buildLife instanceof CodestationBuildLife) {
                type = "C";
            }
            else {
                // This exception is thrown inside the try, so callers receive it wrapped in an
                // IndexException.
                throw new IllegalArgumentException("Unsupported buildlife type");
            }

            // Both clauses are MUST. Matching on type as well as id means deleting one kind of
            // build life cannot remove artifact documents of the other kind that carry the same
            // numeric id.
            BooleanQuery query = new BooleanQuery();

            Term idTerm = new Term("buildLifeId", buildLife.getId().toString());
            Term typeTerm = new Term("type", type);

            BooleanClause idClause = new BooleanClause(new TermQuery(idTerm), BooleanClause.Occur.MUST);
            BooleanClause typeClause = new BooleanClause(new TermQuery(typeTerm), BooleanClause.Occur.MUST);

            query.add(idClause);
            query.add(typeClause);

            indexService.remove(query);
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Anthill published artifacts.", e);
        }
    }

    @Override
    public void deleteCodestationProject(CodestationProject project) throws IndexException {
        try {
            // Every document with this projectId is removed, whatever its docType.
            String id = project.getId().toString();

            Term idTerm = new Term("projectId", id);
            indexService.remove(new TermQuery(idTerm));
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Codestation project.", e);
        }
    }

    @Override
    public void deleteWorkflow(Workflow workflow) throws IndexException {
        try {
            // Workflow documents use the composite "projectId/workflowId" key, so the same
            // composite must be built here to find them.
            String id = getProjectIdForWorkflow(workflow);

            Term idTerm = new Term("projectId", id);
            indexService.remove(new TermQuery(idTerm));
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Anthill project.", e);
        }
    }

    @Override
    public int getMaxResults() {
        return MAX_RESULTS;
    }

    @Override
    public void indexArtifact(CodestationCompatableBuildLife buildLife, CodestationCompatableArtifactSet set,
                              String path)
            throws IndexException {
        // if not a build life we want to index, then we're done
        if (!isIndexable(buildLife)) {
            return;
        }

        try {
            CodestationRepositoryFileHelper repo = CodestationRepositoryFileHelper.getInstance();

            // The hash stays null when there is no digest file or no entry for this path; the
            // artifact document then gets no hashcode field and cannot be found by hash search.
            String hash = null;
            DigestProperties digest = repo.getBuildLifeArtifactSetDigestProperties(buildLife, set);
            if (digest != null) {
                hash = digest.getDigestInfo(path);

                if (!StringUtil.isEmpty(hash)) {
                    // For example, "MD5{ab12cd}" trims to "ab12cd" and becomes "AB12CD"; searches
                    // upper-case their input to match.
                    hash = trimHash(hash).toUpperCase();
                }
            }

            doIndexArtifact(buildLife, set.getName(), path, hash);

            if (buildLife instanceof CodestationBuildLife) {
                // The path is normalized the same way as the configured keyword file list, so
                // "\docs\README.md" matches the entry "docs/README.md".
                String sanitizedPath = sanitizePath(path);
                if (csProjectKeywordFiles.contains(sanitizedPath)) {
                    CodestationProject project = ((CodestationBuildLife) buildLife).getProject();
                    assert isIndexable(project);
                    // A configured keyword file has just been published, so the project document
                    // is rebuilt to pick up its text as keywords.
                    doIndexCodestationProject(project);
                }
            }
        }
        catch (IndexException e) {
            // Already an IndexException, so it is rethrown as is instead of being wrapped a second
            // time.
            throw e;
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Anthill project.", e);
        }
    }

    @Override
    public void indexWorkflow(Workflow workflow) throws IndexException {
        // if not a workflow we want to index, then we're done
        if (!isIndexable(workflow)) {
            return;
        }

        // Build lives are only indexed when the workflow document counts as new, so re-indexing a
        // known workflow does not walk its whole history again.
        boolean isNew = doIndexWorkflow(workflow);
        if (!isNew) {
            return;
        }

        BuildProfile profile = workflow.getBuildProfile();
        // This check sits outside the try, so the IllegalStateException reaches the caller
        // unwrapped.
        if (profile == null) {
            throw new IllegalStateException("originating workflow has null profile");
        }

        try {
            BuildLife[] buildLives = BuildLifeFactory.getInstance().restoreAllForProfile(profile);
            for (BuildLife b : buildLives) {
                // The public overload re-checks isIndexable for each build life, then indexes
                // every populated artifact set. Evicting afterwards keeps the unit of work from
                // growing with the whole history.
                indexBuildLife(b);
                evict(b);
            }
        }
        catch (PersistenceException e) {
            throw new IndexException("Error indexing Anthill project.", e);
        }
    }

    @Override
    public void indexBuildLife(CodestationCompatableBuildLife buildLife, CodestationCompatableArtifactSet set)
            throws IndexException {
        if (!isIndexable(buildLife)) {
            return;
        }
        // Passes true for reindexProject, so a Codestation build life also refreshes its project
        // document.
        indexBuildLife(buildLife, set, new ProjectInfo(buildLife), true);
    }

    @Override
    public void indexBuildLife(CodestationCompatableBuildLife buildLife) throws IndexException {
        // if not a build life we want to index, then we're done
        if (!isIndexable(buildLife)) {
            return;
        }

        try {
            CodestationRepositoryFileHelper repo = CodestationRepositoryFileHelper.getInstance();

            // Only artifact sets that the repository reports as populated are indexed. One
            // ProjectInfo is built up front and shared by all of them.
            CodestationCompatableArtifactSet[] sets = repo.getPopulatedBuildLifeArtifactSetList(buildLife);
            ProjectInfo info = new ProjectInfo(buildLife);

            for (CodestationCompatableArtifactSet s : sets) {
                indexBuildLife(buildLife, s, info, true);
            }
        }
        catch (Exception e) {
            // Any failure, including an IndexException from a set, is wrapped again using its own
            // message.
            throw new IndexException(e.getMessage(), e);
        }
    }

    @Override
    public void indexCodestationProject(CodestationProject project)
            throws IndexException {
        // if not a project we want to index, then we're done
        if (!isIndexable(project)) {
            return;
        }

        boolean isNew = doIndexCodestationProject(project);
        if (!isNew) {
            return; // this project has been indexed already
        }

        try {
            CodestationBuildLifeFactory factory = CodestationBuildLifeFactory.getInstance();
            // Each build life goes through the public indexBuildLife, which refreshes the project
            // document once per build life on top of indexing its artifacts.
            CodestationBuildLife[] buildLives = factory.restoreAllForProject(project);
            for (CodestationBuildLife b : buildLives) {
                indexBuildLife(b);
                evict(b);
            }
        }
        catch (PersistenceException e) {
            throw new IndexException("Error indexing codestation project.", e);
        }
    }

    public void rebuildIndex() throws IndexException {
        // Only the caller that flips the flag from false to true starts a thread. The others
        // return at once, and the thread resets the flag when it ends.
        if (rebuilding.compareAndSet(false, true)) {
            Thread thread = new IndexRebuilder();
            thread.start();
        }
    }

    @Override
    public List<BuildLifeResult> searchBuildLivesByHash(String hash) throws Exception {
        // Stored hashcodes are upper-case, so the term is upper-cased to make the lookup
        // case-insensitive for the caller.
        Term term = new Term("hashcode", hash.toUpperCase());
        Query query = new TermQuery(term);
        List<Document> docs = indexService.search(query, MAX_RESULTS);

        List<BuildLifeResult> results = new ArrayList<BuildLifeResult>(docs.size());
        // Returning early matters because buildProjectQueryForIds rejects an empty id set through
        // Validate.notEmpty.
        if (docs.isEmpty()) {
            return results;
        }

        // A set collapses repeated projectIds, so several artifacts of one project produce just
        // one clause in the project query.
        Set<String> projectIds = new HashSet<String>();
        for (Document artifactDoc : docs) {
            String projectId = artifactDoc.get("projectId");
            projectIds.add(projectId);
        }
        Query projectQuery = buildProjectQueryForIds(projectIds);

        Map<String, String> projectIdToFolder = new HashMap<String, String>();
        Map<String, String> projectIdToName = new HashMap<String, String>();

        // determine project name and folder for all our artifact refs (note that each ref
        // could have a different projectID)
        for (Document doc : indexService.search(projectQuery, docs.size())) {
            String projectId = doc.get("projectId");

            projectIdToName.put(projectId, doc.get("projectName"));
            projectIdToFolder.put(projectId, doc.get("projectFolder"));
        }

        for (Document doc : docs) {
            String projectId = doc.get("projectId");
            // If no workflow or csproject document exists for an id, the name and folder come back
            // null, but the artifact still appears in the results.
            String projectName = projectIdToName.get(projectId);
            String folderName = projectIdToFolder.get(projectId);

            BuildLifeResult buildLife
                    = new BuildLifeResult(doc.get("type"), projectName, folderName,
                    doc.get("projectId"), doc.get("buildLifeId"),
                    doc.get("set"),
                    doc.get("stamp"),
                    doc.get("path"),
                    doc.get("hashcode"));

            results.add(buildLife);
        }

        return results;
    }

    @Override
    public List<ProjectResult> searchProjectsByKeyword(String keyword) throws Exception {
        List<ProjectResult> result = new ArrayList<ProjectResult>();

        // Parses the keyword text against the keywords field. The filter and transform passed here
        // turn the hits into a list of project id strings, limited to MAX_RESULTS.
        List<String> ids = indexService.search(indexService.parse(keyword, PROPERTY_KEYWORDS),
                new UniqueProjectFilter(),
                new ProjectIdTransform(),
                MAX_RESULTS);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Found projectIds %s for keyword %s", ids, keyword));
        }

        // Built once per search, and it restores every life cycle model, so each keyword search
        // reads all models from persistence.
        DocTransform<ProjectResult> projectResultTransform = getProjectResultTransform();
        for (String id : ids) {
            // The id alone would also match artifact documents, so the docType must be either
            // workflow or csproject to land on the project document.
            BooleanQuery typeQuery = new BooleanQuery();
            typeQuery.add(new TermQuery(new Term("docType", "workflow")), BooleanClause.Occur.SHOULD);
            typeQuery.add(new TermQuery(new Term("docType", "csproject")), BooleanClause.Occur.SHOULD);

            BooleanQuery query = new BooleanQuery();
            query.add(new TermQuery(new Term("projectId", id)), BooleanClause.Occur.MUST);
            query.add(typeQuery, BooleanClause.Occur.MUST);

            // The limit of 1 gives at most one ProjectResult per id.
            List<ProjectResult> projects =
                    indexService.search(query, IndexService.allFilter(), projectResultTransform, 1);

            if (log.isDebugEnabled()) {
                log.debug(String.format("Found %s project results for sub query %s (keyword %s)",
                        projects.size(), query, keyword));
            }

            result.addAll(projects);
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Found %s total results for keyword %s", result.size(), keyword));
        }

        return result;
    }

    private void indexBuildLife(CodestationCompatableBuildLife buildLife,
                                CodestationCompatableArtifactSet set, ProjectInfo info,
                                boolean reindexProject)
            throws IndexException {
        // Callers are expected to have passed isIndexable already; this only checks it when
        // assertions are enabled.
        assert isIndexable(buildLife);

        try {
            boolean ignore = false;

            if (buildLife instanceof BuildLife) {
                BuildLife ahpBuildLife = (BuildLife) buildLife;
                // Preflight, inactive and archived build lives of the main domain are skipped
                // silently. Codestation build lives are never skipped here.
                ignore = ahpBuildLife.isPreflight() || ahpBuildLife.isInactive() || ahpBuildLife.isArchived();
            }

            if (!ignore) {
                indexBuildLifeArtifacts(buildLife, set, info);

                // Rebuild passes false, because all project documents are written in an earlier
                // step and would otherwise be rebuilt once per artifact set.
                if (reindexProject && (buildLife instanceof CodestationBuildLife)) {
                    CodestationProject project = ((CodestationBuildLife) buildLife).getProject();
                    assert isIndexable(project);
                    doIndexCodestationProject(project);
                }
            }
        }
        catch (Exception e) {
            throw new IndexException("Error indexing published artifacts.", e);
        }
    }

    /**
     * A null PropertyValue adds nothing; otherwise its text goes through the String overload.
     */
    private void append(StringBuilder sb, PropertyValue value) {
        if (value != null) {
            append(sb, value.getValue());
        }
    }

    /**
     * Empty or null values are skipped and values are joined by single spaces. For example,
     * appending "core", "" and "lib" gives "core lib".
     */
    private void append(StringBuilder sb, String value) {
        if (!StringUtil.isEmpty(value)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }

            sb.append(value);
        }
    }

    /**
     * Builds maps from life cycle model id to its status names and its artifact set names, in
     * array order, for the result transform to use.
     */
    private DocTransform<ProjectResult> getProjectResultTransform() throws PersistenceException {
        Map<Long, String[]> lcmStatusMap = new HashMap<Long, String[]>();
        Map<Long, String[]> lcmArtifactSetMap = new HashMap<Long, String[]>();

        for (LifeCycleModel lcm : LifeCycleModelFactory.getInstance().restoreAll()) {
            Status[] statuses = lcm.getStatusGroup().getStatusArray();
            String[] statusNames = new String[statuses.length];
            for (int i = 0; i < statuses.length; i++) {
                statusNames[i] = statuses[i].getName();
            }
            lcmStatusMap.put(lcm.getId(), statusNames);

            ArtifactSet[] sets = lcm.getArtifactSetGroup().getArtifactSetArray();
            String[] setNames = new String[sets.length];
            for (int i = 0; i < sets.length; i++) {
                setNames[i] = sets[i].getName();
            }

            lcmArtifactSetMap.put(lcm.getId(), setNames);
        }

        return new ProjectResultTransform(lcmArtifactSetMap, lcmStatusMap);
    }

    /**
     * Each project is evicted whether it was indexed or not, so the unit of work stays small
     * across a full scan.
     */
    private void indexAllCodestationProjects() throws PersistenceException{
        CodestationProject[] csProjects = CodestationProjectFactory.getInstance().restoreAllCodestation();
        for (CodestationProject csProject : csProjects) {
            if (isIndexable(csProject)) {
                doIndexCodestationProject(csProject);
            }
            evict(csProject);
        }
    }

    private void indexAllCodestationBuildLives() throws PersistenceException {
        CodestationBuildLife[] csBuildLives = CodestationBuildLifeFactory.getInstance().restoreAll();
        for (CodestationBuildLife csBuildLife : csBuildLives) {
            if (isIndexable(csBuildLife)) {
                // Goes through indexAllSingleBuildLife, which passes reindexProject as false,
                // because project documents were written in the previous rebuild step.
                indexAllSingleBuildLife(csBuildLife);
            }
            evict(csBuildLife);
        }
    }

    private void indexAllWorkflows() throws PersistenceException {
        Workflow[] workflows = WorkflowFactory.getInstance().restoreAll();
        for (Workflow workflow : workflows) {
            if (isIndexable(workflow)) {
                doIndexWorkflow(workflow);
            }
            evict(workflow);
        }
    }

    private void indexAllBuildLives() throws PersistenceException {
        BuildLife[] buildLives = BuildLifeFactory.getInstance().restoreAll();
        for (BuildLife buildLife : buildLives) {
            // Inactive build lives are skipped before the indexability check; the private
            // indexBuildLife also drops preflight and archived ones.
            if (buildLife.isActive() && isIndexable(buildLife)) {
                indexAllSingleBuildLife(buildLife);
            }
            evict(buildLife);
        }
    }

    /**
     * Indexes each populated artifact set of one build life without refreshing its project
     * document, and wraps any failure as an IndexException.
     */
    private void indexAllSingleBuildLife(CodestationCompatableBuildLife buildLife)
            throws IndexException {
        assert isIndexable(buildLife);

        try {
            CodestationRepositoryFileHelper repo = CodestationRepositoryFileHelper.getInstance();

            CodestationCompatableArtifactSet[] sets = repo.getPopulatedBuildLifeArtifactSetList(buildLife);
            ProjectInfo info = new ProjectInfo(buildLife);

            for (CodestationCompatableArtifactSet set : sets) {
                indexBuildLife(buildLife, set, info, false);
            }
        }
        catch (Exception e) {
            throw new IndexException("Error indexing build life.", e);
        }
    }

    /**
     * Writes one artifact document holding the build life's project id, kind, life cycle model,
     * latest stamp, set, path and optional hash.
     */
    private void doIndexArtifact(CodestationCompatableBuildLife buildLife, String set, String path, String hash)
            throws IndexException {
        assert isIndexable(buildLife);

        try {
            ProjectInfo info = new ProjectInfo(buildLife);

            String buildLifeId = buildLife.getId().toString();
            // A hash that arrives already trimmed has no braces, so this second pass leaves it
            // unchanged apart from upper-casing.
            if (hash != null) {
                hash = trimHash(hash).toUpperCase();
            }

            // Keywords are the bare file name plus the hash. For example, "lib\core.jar" with hash
            // "AB12" gives "core.jar AB12".
            StringBuilder sb = new StringBuilder();
            append(sb, getFileName(path));
            append(sb, hash);
            String keywords = sb.toString();

            Document doc = new Document();
            doc.add(new Field("docType", "artifact", Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("type", info.projectType, Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("path", path, Field.Store.YES, Field.Index.NOT_ANALYZED));
            // When there is no hash the field is left out, rather than stored empty.
            if (hash != null) {
                doc.add(new Field("hashcode", hash, Field.Store.YES, Field.Index.NOT_ANALYZED));
            }
            doc.add(new Field("projectId", info.projectId, Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("buildLifeId", buildLifeId, Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field(PROPERTY_KEYWORDS, keywords, Field.Store.YES, Field.Index.ANALYZED));

            // Only the latest stamp is stored. A build life without a stamp gives a document with
            // no stamp field, and its search result gets null there.
            String stamp = buildLife.getLatestStampValue();
            if (stamp != null) {
                doc.add(new Field("stamp", stamp, Field.Store.YES, Field.Index.NOT_ANALYZED));
            }

            doc.add(new Field("set", set, Field.Store.YES, Field.Index.NOT_ANALYZED));

            doc.add(new Field("lcm", info.lcmId, Field.Store.YES, Field.Index.NOT_ANALYZED));

            // An artifact document is identified by build life id, type, set and path. replace
            // swaps out any earlier document with that key, so re-indexing the same file does not
            // add duplicates.
            BooleanQuery query = new BooleanQuery();
            Term idTerm = new Term("buildLifeId", buildLifeId);
            Term typeTerm = new Term("docType", "artifact");
            Term setTerm = new Term("set", set);
            Term pathTerm = new Term("path", path);
            Term projectTypeTerm = new Term("type", info.projectType);

            query.add(new BooleanClause(new TermQuery(idTerm), BooleanClause.Occur.MUST));
            query.add(new BooleanClause(new TermQuery(typeTerm), BooleanClause.Occur.MUST));
            query.add(new BooleanClause(new TermQuery(setTerm), BooleanClause.Occur.MUST));
            query.add(new BooleanClause(new TermQuery(pathTerm), BooleanClause.Occur.MUST));
            query.add(new BooleanClause(new TermQuery(projectTypeTerm), BooleanClause.Occur.MUST));

            indexService.replace(doc, query);
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Anthill project.", e);
        }
    }

    private boolean doIndexWorkflow(Workflow workflow) throws IndexException {
        boolean result = false;
        assert isIndexable(workflow);
        try {
            // For project 12 and workflow 34 the id is "12/34", so each workflow gets its own
            // project document.
            String id = getProjectIdForWorkflow(workflow);

            String name = getProjectNameForWorkflow(workflow);
            String folder  = getProjectFolderForWorkflow(workflow);
            // Workflow documents always store an empty stamps value; only Codestation project
            // documents list stamps.
            String stamps = "";
            String lcmId = workflow.getProject().getLifeCycleModel().getId().toString();
            // Marked active only when both the workflow and its project are active.
            String isActive = String.valueOf(workflow.isActive() && workflow.getProject().isActive());

            StringBuilder keywords = new StringBuilder();
            append(keywords, name);

            PropertyValue keywordsPropValue = workflow.getPropertyValue(PROPERTY_KEYWORDS);
            if (keywordsPropValue != null) {
                append(keywords, keywordsPropValue.getValue());
            }

            append(keywords, workflow.getProject().getDescription());
            append(keywords, workflow.getDescription());
            append(keywords, workflow.getPropertyValue(MAVEN_GROUP_ID_PROPERTY));
            append(keywords, workflow.getPropertyValue(MAVEN_ARTIFACT_ID_PROPERTY));

            if (log.isDebugEnabled()) {
                log.debug("Indexing " + name);
            }

            Document doc = new Document();
            doc.add(new Field("docType", "workflow", Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("type", "A", Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("projectName", name, Field.Store.YES, Field.Index.ANALYZED));
            doc.add(new Field("projectFolder", folder, Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("projectId", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field(PROPERTY_KEYWORDS, keywords.toString(), Field.Store.YES, Field.Index.ANALYZED));
            doc.add(new Field("stamps", stamps, Field.Store.YES, Field.Index.NOT_ANALYZED));

            doc.add(new Field("lcm", lcmId, Field.Store.YES, Field.Index.NOT_ANALYZED));

            doc.add(new Field("active", isActive, Field.Store.YES, Field.Index.NOT_ANALYZED));

            Query query = buildDocRemovalQuery(id, "workflow");
            // The returned flag is what indexWorkflow reads as "new" before it indexes the build
            // lives.
            result = indexService.replace(doc, query);
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Anthill project.", e);
        }
        return result;
    }

    private boolean doIndexCodestationProject(CodestationProject project) throws IndexException {
        boolean result = false;
        assert isIndexable(project);

        try {
            String id = project.getId().toString();
            String name = project.getName();
            // The folder name is read without a null check, so a project without a folder fails
            // here and is wrapped as an IndexException.
            String folder = project.getFolder().getName();

            StringBuilder keywords = new StringBuilder();
            append(keywords, name);
            append(keywords, project.getPropertyValue(PROPERTY_KEYWORDS));
            append(keywords, project.getDescription());
            append(keywords, project.getPropertyValue(MAVEN_GROUP_ID_PROPERTY));
            append(keywords, project.getPropertyValue(MAVEN_ARTIFACT_ID_PROPERTY));

            // Every build life of the project is restored. Its configured keyword files in every
            // artifact set of the project's life cycle model add to the keyword text.
            CodestationBuildLife[] buildLives = CodestationBuildLifeFactory.getInstance()
                                                                            .restoreAllForProject(project);
            for (CodestationBuildLife buildLife : buildLives) {
                ArtifactSet[] artifactSets = project.getLifeCycleModel().getArtifactSetGroup().getArtifactSetArray();
                for (ArtifactSet artifactSet : artifactSets) {

                    String rawRepoLifeSetPath = CodestationPathHelper.getInstance().getSetPath(buildLife, artifactSet);
                    // The raw set path may contain variables, which VarService resolves before the
                    // directory is read.
                    String repoLifeSetPath = VarService.getInstance().resolve(rawRepoLifeSetPath);
                    File dir = new File(repoLifeSetPath);

                    // Keyword files that do not exist in this set directory are skipped, so an
                    // empty set contributes nothing.
                    String buildLifeKeywords = getKeywords(scanCsProjectKeywordFiles(dir));

                    append(keywords, buildLifeKeywords);
                }
            }

            String lcmId = project.getLifeCycleModel().getId().toString();

            if (log.isDebugEnabled()) {
                log.debug("Indexing " + name);
            }

            Document doc = new Document();

            doc.add(new Field("docType", "csproject", Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("type", "C", Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("projectName", name, Field.Store.YES, Field.Index.ANALYZED));
            doc.add(new Field("projectFolder", folder, Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("projectId", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field(PROPERTY_KEYWORDS, keywords.toString(), Field.Store.YES, Field.Index.ANALYZED));

            // Adds one stamps field per build life, so the field holds many values. The build
            // lives are only evicted here, after their last use.
            for (CodestationBuildLife buildLife : buildLives) {

                doc.add(new Field("stamps", buildLife.getStamp(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                evict(buildLife);
            }

            doc.add(new Field("lcm", lcmId, Field.Store.YES, Field.Index.NOT_ANALYZED));

            // Codestation project documents are always marked active, unlike workflow documents.
            doc.add(new Field("active", String.valueOf(true), Field.Store.YES, Field.Index.NOT_ANALYZED));

            // Replacement is keyed on projectId plus docType csproject, so the project's artifact
            // documents, which share the projectId, are left alone.
            Query query = buildDocRemovalQuery(id, "csproject");
            result = indexService.replace(doc, query);
        }
        catch (Exception e) {
            throw new IndexException("Error indexing Codestation project.", e);
        }

        return result;
    }

    private void indexBuildLifeArtifacts(CodestationCompatableBuildLife buildLife,
                                         CodestationCompatableArtifactSet set,
                                         ProjectInfo info) throws Exception {
        assert isIndexable(buildLife);

        log.debug("Indexing " + buildLife.getId() + " [" + set.getName() + "] " + "of " + info.projectName);

        CodestationRepositoryFileHelper repo = CodestationRepositoryFileHelper.getInstance();

        // A missing digest file means no artifacts are indexed for this set. Otherwise every file
        // name listed in the digest gets a document with its digest entry.
        DigestProperties digest = repo.getBuildLifeArtifactSetDigestProperties(buildLife, set);
        if (digest != null) {
            for (String path : digest.getFileNameArray()) {
                String hash = digest.getDigestInfo(path);
                doIndexArtifact(buildLife, set.getName(), path, hash);
            }
        }
    }

    private String getProjectIdForWorkflow(Workflow workflow) {
        // Joins the project id and workflow id with a slash, for example "12/34".
        String id = workflow.getProject().getId() + "/" + workflow.getId();
        return id;
    }

    private String getProjectNameForWorkflow(Workflow workflow) {
        // For example, project "Core" and workflow "Build" give the name "Core: Build".
        String name = workflow.getProject().getName() + ": " + workflow.getName();
        return name;
    }

    private String getProjectFolderForWorkflow(Workflow workflow) {
        String folder = workflow.getProject().getFolder().getName();
        return folder;
    }

    /**
     * Returns the text between the first '{' and the last '}', but only when something comes
     * before the '{'. "SHA{x9}" gives "x9", while "{x9}" and "x9" come back unchanged, and null
     * stays null.
     */
    private String trimHash(String hash) {
        if (hash != null) {
            int left = hash.indexOf('{');
            int right = hash.lastIndexOf('}');
            if (left > 0 && left < right) {
                hash = hash.substring(left + 1, right);
            }
        }
        return hash;
    }

    /**
     * Returns the last path segment, accepting both '/' and '\' as separators.
     *
     * @param path The path of the file.
     * @return The filename of the <code>path</code>.
     */
    private String getFileName(String path) {
        // This is nasty, just do this to make things behave the same
        // on both Windows and unix.
        path = path.replace('\\', '/');

        // For example, "a\b/c.txt" first becomes "a/b/c.txt" and then "c.txt"; a path with no
        // separator is returned whole.
        int index = path.lastIndexOf('/');
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Runs one full rebuild on a named daemon thread, so the thread does not keep the JVM alive at
     * exit.
     */
    private class IndexRebuilder extends Thread {

        /**
         * Create and prepare the thread
         */
        public IndexRebuilder() {
            super();
            this.setName("CodestationIndexServiceRebuilder");
            this.setDaemon(true);
        }

        /**
         * Run the thread.
         */
        @Override
        public void run() {
            try {
                // Persistence calls on this thread need a unit of work, which is opened as the
                // system user and closed in the finally block.
                UnitOfWork.create(UserFactory.getSystemUser());

                log.info("Rebuilding Codestation Search Index...");
                long start = System.currentTimeMillis();

                // Clears the whole index first, so searches see partial results until the rebuild
                // finishes.
                indexService.removeAll();

                // Workflow and project documents come first, so the build-life passes after them
                // can skip refreshing projects; each pass evicts what it loaded.
                indexAllWorkflows();
                indexAllCodestationProjects();
                indexAllCodestationBuildLives();
                indexAllBuildLives();

                long end = System.currentTimeMillis();
                log.info("Rebuilt Codestation Search Index in " + (end - start) + " ms.");
            }
            catch (Exception e) {
                log.error("Error rebuilding index.", e);
            }
            finally {
                // Reset in finally, so a failed rebuild still allows a later rebuildIndex call to
                // start a new one.
                rebuilding.set(false);

                if (UnitOfWork.hasCurrent()) {
                    UnitOfWork.getCurrent().close();
                }
            }
        }
    }

    /**
     * Resolves each configured relative path against the set directory and keeps only those that
     * exist as regular files.
     */
    private List<File> scanCsProjectKeywordFiles(File dir) {
        List<File> result = new ArrayList<File>();

        for (String path : csProjectKeywordFiles) {
            File file = new File(dir, path);
            if (file.isFile()) {
                result.add(file);
            }
        }

        return result;
    }

    /**
     * Joins the normalized text of each file with single spaces; files that could not be read add
     * nothing.
     */
    private String getKeywords(List<File> files) {
        StringBuilder sb = new StringBuilder();
        for (File file : files) {
            append(sb, getKeywords(file));
        }
        return sb.toString();
    }

    private String getKeywords(File file) {
        String result = "";
        try {
            String keywords = IO.readTextFile(file);
            // Collapses every run of whitespace, including newlines, into one space and trims the
            // ends; for example "a\n\n b " becomes "a b".
            result = keywords.replaceAll("\\s+", " ").trim();
        }
        catch (IOException e) {
            // A read failure is logged and gives an empty string, so one bad file does not stop
            // project indexing.
            log.error("Error reading keywords file " + file.getAbsolutePath(), e);
        }

        return result;
    }

    /**
     * Parses the comma list from the system property. An unset property gives an empty list, so
     * keyword file scanning and the artifact-triggered refresh never happen.
     */
    private List<String> getCsProjectKeywordFiles() {
        List<String> result = new ArrayList<String>();

        // e.g: foo/bar/README.md, DEV.md, TEST.md
        String filesProperty = System.getProperty(CSPROJECT_KEYWORD_FILES_PROPERTY);
        if (filesProperty != null) {
            String[] parts = filesProperty.split(",");

            for (String p : parts) {
                p = sanitizePath(p);
                // Because the leading slash is removed first, "/docs/a.md" becomes "docs/a.md" and
                // is kept; blank entries such as the one after a trailing comma are dropped.
                if (p.length() > 0 && !new File(p).isAbsolute()) {
                    result.add(p);
                }
            }
        }

        return result;
    }

    /**
     * Builds a query for documents that match any of the given ids and are either a workflow or a
     * csproject document.
     */
    private Query buildProjectQueryForIds(Set<String> projectIds) {
        Validate.notEmpty(projectIds,
                "One or more project Ids must be provided for query");

        BooleanQuery projectIdQuery = new BooleanQuery();
        for (String projectId : projectIds) {
            projectIdQuery.add(new TermQuery(new Term("projectId", projectId)), BooleanClause.Occur.SHOULD);
        }

        BooleanQuery typeQuery = new BooleanQuery();
        typeQuery.add(new TermQuery(new Term("docType", "workflow")), BooleanClause.Occur.SHOULD);
        typeQuery.add(new TermQuery(new Term("docType", "csproject")), BooleanClause.Occur.SHOULD);

        BooleanQuery projectQuery = new BooleanQuery();
        projectQuery.add(typeQuery, BooleanClause.Occur.MUST);
        projectQuery.add(projectIdQuery, BooleanClause.Occur.MUST);

        return projectQuery;
    }

    /**
     * Trims the text, turns backslashes into slashes, collapses repeated slashes and removes one
     * leading slash; for example " \\a\\\\b.md " becomes "a/b.md".
     */
    private String sanitizePath(String path) {
        return path.trim().replaceAll("\\\\", "/")
                   .replaceAll("/+", "/")
                   .replaceFirst("^/", "");
    }

    /**
     * The key used when a workflow or csproject document is replaced: projectId and docType must
     * both match.
     */
    private Query buildDocRemovalQuery(String id, String docType) {
        BooleanQuery result = new BooleanQuery();

        Term idTerm = new Term("projectId", id);
        Term typeTerm = new Term("docType", docType);

        BooleanClause idClause = new BooleanClause(new TermQuery(idTerm), BooleanClause.Occur.MUST);
        BooleanClause typeClause = new BooleanClause(new TermQuery(typeTerm), BooleanClause.Occur.MUST);

        result.add(idClause);
        result.add(typeClause);

        return result;
    }

    /**
     * Only originating workflows are indexed. Among those, a noindex property with a value that
     * parses as true excludes the workflow.
     */
    private boolean isIndexable(Workflow workflow) {
        boolean result = workflow.isOriginating();
        if (result) {
            WorkflowProperty prop = workflow.getProperty(PROPERTY_NOINDEX);
            if (prop != null) {
                PropertyValue val = prop.getPropertyValue();
                if (val != null) {
                    result = !Boolean.parseBoolean(val.getValue());
                }
            }
        }

        return result;
    }

    /**
     * Projects are indexable by default; only a noindex property whose value parses as true
     * excludes them.
     */
    private boolean isIndexable(CodestationProject project) {
        boolean result = true;

        Property prop = project.getProperty(PROPERTY_NOINDEX);
        if (prop != null) {
            result = !Boolean.parseBoolean(prop.getValue());
        }

        return result;
    }

    /**
     * A build life of the main domain follows its originating workflow's rule and then its own
     * noindex value. A Codestation build life follows its project's rule and then its own noindex
     * property.
     */
    private boolean isIndexable(CodestationCompatableBuildLife buildLife) {
        boolean result = true;

        if (buildLife instanceof BuildLife) {
            BuildLife ahBuildLife = (BuildLife) buildLife;

            result = isIndexable(ahBuildLife.getOriginatingWorkflow().getWorkflow());
            if (result) {
                PropertyValue val = ahBuildLife.getPropertyValue(PROPERTY_NOINDEX);
                if (val != null) {
                    result = !Boolean.parseBoolean(val.getValue());
                }
            }
        }
        else if (buildLife instanceof CodestationBuildLife) {
            CodestationBuildLife csBuildLife = (CodestationBuildLife) buildLife;

            result = isIndexable(csBuildLife.getProject());

            if (result) {
                Property prop = csBuildLife.getProperty(PROPERTY_NOINDEX);
                if (prop != null) {
                    result = !Boolean.parseBoolean(prop.getValue());
                }
            }
        }
        else if (buildLife != null) {
            // An unknown type is logged and still counted as indexable; a null build life also
            // falls through to true.
            log.warn("Unsupported buildlife type " + buildLife.getClass().getName());
        }

        return result;
    }

    /**
     * Detaches a persistent object from the current unit of work to limit memory during bulk
     * walks. Objects that are dirty, new or deleted are kept, so their pending state stays in the
     * unit of work.
     */
    private void evict(AbstractPersistent p) {
        UnitOfWork uow = UnitOfWork.getCurrent();
        if (!p.isDirty() && !p.isNew() && !p.isDeleted()) {
            uow.evict(p);
        }
    }
}
