/*
 * Checks that the doNotUpdateHaveList flag of a Perforce source config survives being stored, read
 * back, exported to XML and imported again. The test database is created before the class's tests
 * and dropped after them. The test stores a project, repository and config in one unit of work,
 * then restores the config by id in a second one and runs the XML round trip there.
 */
package com.torrotix.anthill3.domain.source.perforce;

import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.perforce.PerforceRepository;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.source.SourceConfigFactory;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkFactoryServerTest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Perforce source configs in the server's units of work, on the database
 * UnitOfWorkFactoryServerTest makes.
 */
public class PerforceSourceConfigServerTest {

    @BeforeClass
    public static void createDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.createDatabase();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        UnitOfWorkFactoryServerTest.dropDatabase();
    }

    @Test
    public void doNotUpdateHaveListSurvivesExportAndImport() throws Exception {
        UnitOfWork uow = UnitOfWork.create(UserFactory.getSystemUser());
        PerforceSourceConfig config;
        try {
            Project project = new Project("Perforce");
            project.store();
            PerforceRepository repository = new PerforceRepository();
            repository.setName("p4-main");
            repository.store();
            config = new PerforceSourceConfig(project, "p4");
            config.setRepository(repository);
            config.setDoNotUpdateHaveList(true);
            config.store();
            // Committing before closing makes the config readable by id in the next unit of work;
            // config keeps pointing at this first instance, which is used only for its id.
            uow.commit();
        }
        finally {
            uow.close();
        }

        uow = UnitOfWork.create(UserFactory.getSystemUser());
        try {
            // Restoring by id in a new unit of work reads the flag from what was stored, not from
            // the object set up above.
            config = (PerforceSourceConfig) SourceConfigFactory.getInstance().restore(config.getId());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The export context is built on this document, which is given an export root element
            // first.
            doc.appendChild(doc.createElement("export"));
            PerforceSourceConfigXMLImporterExporter ie = new PerforceSourceConfigXMLImporterExporter();
            Element element = ie.doExport(config, "source-config", new XMLExportContext(doc));
            // Importing straight from the exported element, with a fresh import context, checks
            // that the writer and the reader agree on the flag.
            PerforceSourceConfig imported = (PerforceSourceConfig) ie.doImport(element, new XMLImportContext());
            assertTrue(imported.getDoNotUpdateHaveList());
        }
        finally {
            uow.close();
        }
    }
}
