/*
 * Checks that three client exceptions return the expected ErrorCode and add their details to an
 * ErrorItemContext. The items helper flattens those details into name=value strings, keeping the
 * order they were added.
 */
package com.torrotix.codestation2.client.exception;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.torrotix.codestation2.common.error.ErrorCode;
import com.torrotix.codestation2.common.xml.ErrorItemContext;

public class ErrorCodeAndItemsTest {

    private static List<String> items(ErrorItemContext context) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, String> item : context.getItems()) {
            result.add(item.getKey() + "=" + item.getValue());
        }
        return result;
    }

    @Test
    public void serverNotFoundOverridesCodeAndAddsHost() {
        ErrorItemContext context = new ErrorItemContext();
        ServerNotFoundException e = new ServerNotFoundException(URI.create("http://build.example:8080/cs"));
        e.addItems(context);
        assertEquals(ErrorCode.SERVER_NOT_FOUND, e.getErrorCode());
        // ServerHost comes before Url; the port and path appear only in the Url item.
        assertEquals(Arrays.asList("ServerHost=build.example", "Url=http://build.example:8080/cs"), items(context));
    }

    @Test
    public void fileVerificationReportsEveryFailedPath() {
        ErrorItemContext context = new ErrorItemContext();
        List<File> failed = new ArrayList<File>(Arrays.asList(new File("a.jar"), new File("b.jar")));
        FileVerificationException e = new FileVerificationException(failed);
        // Clearing the caller's list after construction shows that the exception keeps its own
        // copy of the failed files.
        failed.clear();
        e.addItems(context);
        assertEquals(ErrorCode.FILE_VERIFY_FAILED, e.getErrorCode());
        // One Path item per failed file, in the order the files were given.
        assertEquals(Arrays.asList("Path=a.jar", "Path=b.jar"), items(context));
    }

    @Test
    public void internalServerErrorCarriesStatusAndServerTrace() {
        ErrorItemContext context = new ErrorItemContext();
        // The second argument is the server's trace. It becomes the single ServerException item,
        // the message gets a Server Error prefix and the status is 500.
        InternalServerErrorException e = new InternalServerErrorException("Timeout", "trace");
        e.addItems(context);
        assertEquals(500, e.getStatus());
        assertEquals("Server Error: Timeout", e.getMessage());
        assertEquals(ErrorCode.SERVER_FAILED, e.getErrorCode());
        assertEquals(Arrays.asList("ServerException=trace"), items(context));

        ErrorItemContext none = new ErrorItemContext();
        new InternalServerErrorException("Timeout").addItems(none);
        // Without a trace the exception adds no item at all.
        assertEquals(0, none.getItems().size());
    }
}
