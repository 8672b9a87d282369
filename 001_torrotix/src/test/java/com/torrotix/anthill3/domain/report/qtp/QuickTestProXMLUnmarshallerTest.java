/*
 * Parses a report with a single document and checks that the unmarshaller keeps the run type text,
 * the data table's display text, each action's iterations and steps, and the bottom-pane path
 * inside an action's node arguments. The result is reached through getReport and getDoc.
 */
package com.torrotix.anthill3.domain.report.qtp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class QuickTestProXMLUnmarshallerTest {

    private static final String REPORT =
        "<Report>"
        + "<General productName=\"QuickTest Professional\" productVer=\"9.5\" os=\"Windows\" host=\"qa1\"/>"
        + "<Doc>"
        + "<DName>Login</DName>"
        + "<RunType fmStep=\"false\" batch=\"true\">Normal</RunType>"
        + "<DT><NodeArgs eType=\"Table\" icon=\"2\" nRep=\"3\"><Disp>Run-Time Data Table</Disp></NodeArgs></DT>"
        + "<Action>"
        + "<AName>Action1</AName>"
        + "<AIter><Step><Obj>Login page</Obj></Step></AIter>"
        + "<NodeArgs eType=\"StartAction\" icon=\"4\" nRep=\"5\" status=\"Passed\">"
        + "<Disp>Action1</Disp><BtmPane><Path>Row1.html</Path></BtmPane>"
        + "</NodeArgs>"
        + "</Action>"
        + "</Doc>"
        + "</Report>";

    @Test
    public void keepsRunTypeDataTableIterationsAndBottomPane() throws Exception {
        Doc doc = QuickTestProXMLUnmarshaller.unmarshal(DocumentBuilderFactory.newInstance()
            .newDocumentBuilder().parse(new ByteArrayInputStream(REPORT.getBytes("UTF-8")))
            .getDocumentElement()).getReport().getDoc();

        // The value is the element's text; its fmStep and batch attributes are not checked.
        assertEquals("Normal", doc.getRunType().getValue());
        // Read from the NodeArgs nested in DT, which is separate from the action's NodeArgs.
        assertEquals("Run-Time Data Table", doc.getDt().getNodeArgs().getDisp());
        Action action = doc.getActions()[0];
        // The one AIter element gives an array of length 1, and its one Step holds the Obj text.
        assertEquals(1, action.getAIter().length);
        assertEquals("Login page", action.getAIter()[0].getSteps()[0].getObj());
        // The path sits in BtmPane inside the action's own NodeArgs, after the Disp element.
        assertEquals("Row1.html", action.getNodeArgs().getBtmPane().getPath());
    }
}
