package com.torrotix.anthill3.domain.report.clover;

import com.torrotix.anthill3.domain.report.HtmlViewGenerator;

import java.io.File;
import java.io.IOException;

/**
 * Renders a CloverReport as an HTML page: for each coverage file its project's totals, then one
 * row per package, each with covered and total statements, conditionals and methods.
 */
public class CloverViewGenerator extends HtmlViewGenerator {

    /**
     * Writes the page into the publish directory.
     *
     * @param dir the report's publish directory
     * @param report the parsed report
     * @return the page written
     */
    public File generateView(File dir, CloverReport report) throws IOException {
        StringBuilder html = new StringBuilder();

        for (CloverResult result : report.getCloverResultArray()) {
            Project project = result.getCoverage().getProject();
            html.append("<h2>").append(esc(project.getName())).append("</h2>\n");
            if (result.getFileName() != null) {
                html.append("<p>From ").append(esc(result.getFileName())).append("</p>\n");
            }
            html.append("<table>\n");
            headerRow(html, "Name", "Statements", "Statement coverage", "Conditionals",
                    "Conditional coverage", "Methods", "Method coverage");
            appendMetricsRow(html, "All packages", project.getMetrics());
            for (CloverPackage pkg : project.getPackages()) {
                appendMetricsRow(html, pkg.getName(), pkg.getMetrics());
            }
            html.append("</table>\n");
        }

        return writeView(dir, "Clover Coverage Report", html);
    }

    private void appendMetricsRow(StringBuilder html, String name, Metrics metrics) {
        row(html, name,
                metrics.getCoveredStatements() + " / " + metrics.getStatements(),
                percent(metrics.getStatementCoverage()),
                metrics.getCoveredConditionals() + " / " + metrics.getConditionals(),
                percent(metrics.getConditionalCoverage()),
                metrics.getCoveredMethods() + " / " + metrics.getMethods(),
                percent(metrics.getMethodCoverage()));
    }
}
