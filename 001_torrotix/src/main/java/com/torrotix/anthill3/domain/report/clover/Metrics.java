package com.torrotix.anthill3.domain.report.clover;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The counts of a Clover "metrics" element and the coverage ratios (0 to 1) computed from them.
 * A ratio is null when there was nothing of that kind to cover.
 */
public class Metrics implements Serializable {

    private static final long serialVersionUID = 1L;

    private int methods;
    private int coveredMethods;
    private int conditionals;
    private int coveredConditionals;
    private int statements;
    private int coveredStatements;

    /**
     * Reads the counts from the attributes of a Clover metrics element; a missing count is 0.
     */
    static Metrics unmarshal(Element element) {
        Metrics result = new Metrics();
        if (element != null) {
            result.methods = readInt(element, "methods");
            result.coveredMethods = readInt(element, "coveredmethods");
            result.conditionals = readInt(element, "conditionals");
            result.coveredConditionals = readInt(element, "coveredconditionals");
            result.statements = readInt(element, "statements");
            result.coveredStatements = readInt(element, "coveredstatements");
        }
        return result;
    }

    private static int readInt(Element element, String attribute) {
        String value = element.getAttribute(attribute).trim();
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    private static Double ratio(int covered, int total) {
        return total == 0 ? null : Double.valueOf((double) covered / total);
    }

    public int getMethods() {
        return methods;
    }

    public int getCoveredMethods() {
        return coveredMethods;
    }

    public int getConditionals() {
        return conditionals;
    }

    public int getCoveredConditionals() {
        return coveredConditionals;
    }

    public int getStatements() {
        return statements;
    }

    public int getCoveredStatements() {
        return coveredStatements;
    }

    public Double getMethodCoverage() {
        return ratio(coveredMethods, methods);
    }

    public Double getConditionalCoverage() {
        return ratio(coveredConditionals, conditionals);
    }

    public Double getStatementCoverage() {
        return ratio(coveredStatements, statements);
    }
}
