package com.torrotix.anthill3.domain.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Base of the generators that render a report as a self-contained HTML page, VIEW_FILE_NAME in
 * the report's publish directory. Subclasses build the body; this class writes the page around it
 * and offers the escaping and number formats they share.
 */
public abstract class HtmlViewGenerator {

    /**
     * Name of the page written into the publish directory.
     */
    public static final String VIEW_FILE_NAME = "index.html";

    private static final String STYLE =
        "body{font-family:Arial,Helvetica,sans-serif;font-size:10pt;}"
        + "table{border-collapse:collapse;margin-bottom:1em;}"
        + "th,td{border:1px solid #999;padding:2px 6px;text-align:left;vertical-align:top;}"
        + "th{background:#ddd;}"
        + ".success{color:#060;}.failure{color:#c00;}.error{color:#c60;}.other{color:#666;}"
        + "pre{margin:0;white-space:pre-wrap;}";

    /**
     * Writes the page as UTF-8, creating the directory when missing. An existing page is
     * replaced.
     *
     * @param dir the publish directory of the report
     * @param title the page title, not yet escaped
     * @param body the HTML of the page body
     * @return the page written
     */
    protected File writeView(File dir, String title, CharSequence body) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create report directory '" + dir.getPath() + "'.");
        }
        File page = new File(dir, VIEW_FILE_NAME);
        Writer writer = new OutputStreamWriter(new FileOutputStream(page), "UTF-8");
        try {
            writer.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>");
            writer.write(esc(title));
            writer.write("</title>\n<style>");
            writer.write(STYLE);
            writer.write("</style>\n</head>\n<body>\n<h1>");
            writer.write(esc(title));
            writer.write("</h1>\n");
            writer.append(body);
            writer.write("</body>\n</html>\n");
        }
        finally {
            writer.close();
        }
        return page;
    }

    /**
     * HTML-escapes the text of the value; null gives the empty string.
     */
    protected static String esc(Object value) {
        return value == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(value));
    }

    /**
     * Formats a fraction from 0 to 1 as a percentage: 0.756 gives "75.6%". Null gives "n/a".
     */
    protected static String percent(Double fraction) {
        return fraction == null ? "n/a" : new DecimalFormat("0.0").format(fraction * 100d) + "%";
    }

    /**
     * Formats milliseconds as seconds: 1234 gives "1.234".
     */
    protected static String seconds(long millis) {
        return new DecimalFormat("0.000").format(millis / 1000d);
    }

    /**
     * Appends a table row of header cells.
     */
    protected static void headerRow(StringBuilder html, String... headers) {
        html.append("<tr>");
        for (String header : headers) {
            html.append("<th>").append(esc(header)).append("</th>");
        }
        html.append("</tr>\n");
    }

    /**
     * Appends a table row whose cells are escaped values.
     */
    protected static void row(StringBuilder html, Object... cells) {
        html.append("<tr>");
        for (Object cell : cells) {
            html.append("<td>").append(esc(cell)).append("</td>");
        }
        html.append("</tr>\n");
    }

    /**
     * Appends a table row of cells that are already HTML.
     */
    protected static void rawRow(StringBuilder html, String... htmlCells) {
        html.append("<tr>");
        for (String cell : htmlCells) {
            html.append("<td>").append(cell).append("</td>");
        }
        html.append("</tr>\n");
    }

    /**
     * @return the escaped text in a span of the given CSS class (success, failure, error, other)
     */
    protected static String status(String cssClass, String text) {
        return "<span class=\"" + cssClass + "\">" + esc(text) + "</span>";
    }
}
