import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Run by setup.sh (java's source launcher, with the server's classpath): creates the server's
 * Derby database in a folder from db/derby/schema.sql and seed.sql on the classpath, then sets
 * the network addresses of the seeded server settings; their multicast group stays the seed's.
 *
 *   java -cp CLASSPATH CreateDatabase.java DB_FOLDER DB_USER BIND_IP LISTEN_PORT MULTICAST_PORT EXTERNAL_URL
 *
 * EXTERNAL_URL (the web UI's address) becomes the server's external URL and its URL for agents.
 *
 * The tables go in the schema named after DB_USER, the one the server's connections use.
 */
public class CreateDatabase {

    private static final String SERVER_SETTINGS =
        "com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings";

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("usage: CreateDatabase DB_FOLDER DB_USER BIND_IP LISTEN_PORT MULTICAST_PORT EXTERNAL_URL");
            System.exit(2);
        }
        Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        String url = "jdbc:derby:" + args[0];
        Connection conn = DriverManager.getConnection(url + ";create=true", args[1], args[1]);
        try {
            runScript(conn, "db/derby/schema.sql");
            runScript(conn, "db/derby/seed.sql");
            setServerSettings(conn, args[2], args[3], args[4], args[5]);
        }
        finally {
            conn.close();
            try {
                DriverManager.getConnection(url + ";shutdown=true");
            }
            catch (java.sql.SQLException e) {
                // Derby reports a database shut down with this exception
            }
        }
    }

    /**
     * Runs a script on the classpath; each statement ends with a semicolon at the end of a line,
     * and lines starting with -- are comments.
     */
    private static void runScript(Connection conn, String resource) throws Exception {
        InputStream in = CreateDatabase.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException(resource + " is not on the classpath");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        Statement stmt = conn.createStatement();
        try {
            StringBuilder sql = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sql.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    String text = sql.toString().trim();
                    stmt.execute(text.substring(0, text.length() - 1));
                    sql.setLength(0);
                }
            }
        }
        finally {
            stmt.close();
            reader.close();
        }
    }

    private static void setServerSettings(Connection conn, String bindIp, String listenPort,
            String multicastPort, String externalUrl) throws Exception {
        String data;
        PreparedStatement select = conn.prepareStatement("SELECT DATA FROM SINGLETON WHERE CLASS = ?");
        try {
            select.setString(1, SERVER_SETTINGS);
            ResultSet rs = select.executeQuery();
            if (!rs.next()) {
                throw new IllegalStateException("seed.sql has no server settings row");
            }
            data = rs.getString(1);
        }
        finally {
            select.close();
        }

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(data)));
        Element root = doc.getDocumentElement();
        setChild(root, "bind-ip", bindIp);
        setChild(root, "listen-port", listenPort);
        setChild(root, "multicast-port", multicastPort);
        setChild(root, "external-url", externalUrl);
        setChild(root, "agent-external-url", externalUrl);

        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));

        PreparedStatement update = conn.prepareStatement("UPDATE SINGLETON SET DATA = ? WHERE CLASS = ?");
        try {
            update.setString(1, out.toString());
            update.setString(2, SERVER_SETTINGS);
            update.executeUpdate();
        }
        finally {
            update.close();
        }
    }

    private static void setChild(Element parent, String name, String value) {
        NodeList children = parent.getElementsByTagName(name);
        Element child;
        if (children.getLength() > 0) {
            child = (Element) children.item(0);
        }
        else {
            child = parent.getOwnerDocument().createElement(name);
            parent.appendChild(child);
        }
        child.setTextContent(value);
    }
}
