package com.torrotix.anthill3.services.email;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The data source that hands a mail body written to a file to the mail library.
 */
public class WrappedFileDataSourceTest {

    @Test
    public void bodyIsWrittenAfterTheEncodingIsChosen() throws Exception {
        File file = File.createTempFile("body", ".txt");
        try {
            FileUtils.writeStringToFile(file, "Build 42 succeeded.", "US-ASCII");
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setDataHandler(new DataHandler(new WrappedFileDataSource(file, "text/plain", "US-ASCII")));

            // Saving picks the transfer encoding by reading the body; writing reads it again.
            message.saveChanges();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            message.writeTo(out);

            assertTrue(out.toString("US-ASCII").endsWith("Build 42 succeeded."));
        }
        finally {
            file.delete();
        }
    }
}
