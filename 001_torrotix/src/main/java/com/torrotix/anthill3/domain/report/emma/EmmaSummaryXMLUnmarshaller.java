package com.torrotix.anthill3.domain.report.emma;

import com.torrotix.anthill3.domain.report.coverage.CoverageSummary;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummaryGroup;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Turns the root element of an Emma summary report into a CoverageSummary holding overall and
 * per-package line and method ratios.
 */
public class EmmaSummaryXMLUnmarshaller {
    //**************************************************************************
    // Class variables
    //**************************************************************************
    private static final Logger log = 
        Logger.getLogger(EmmaSummaryXMLUnmarshaller.class.getName());
    
    //**************************************************************************
    // Public Methods
    //**************************************************************************
    
    public void EmmaSummaryXMLUnmarshaller() {
        
    }
    
    /**
     * Returns null unless the root tag is "report", compared ignoring case. Expects
     * report/data/all with package children under all, and each package becomes one group.
     */
    public CoverageSummary unmarshal(Element element) {
        CoverageSummary result = null;
        
        if ("report".equalsIgnoreCase(element.getTagName())) {
            result = new CoverageSummary();
            
            // *** TODO
            // *** DOn't actually do anything with these stats
            Element statsElement = DOMUtils.getFirstChild(element, "stats");
            
            // get the data that holds our coverage information.
            Element dataElement = DOMUtils.getFirstChild(element, "data");
            
            // get the all section from the data
            Element allElement = DOMUtils.getFirstChild(dataElement, "all");
            
            // capture the overall line and method values
            result.setLinePercentage(parseLineRate(allElement));
            // Values are stored as ratios from 0 to 1, not percentages, so "98% (126/128)" gives
            // 0.984375.
            result.setMethodPercentage(parseMethodRate(allElement));
            
            // Get all the packages in the report along with all their details and 
            // iterate through them.
            Element[] packageElements = DOMUtils.getChildElementArray(allElement, "package");
            for (int p = 0; p < packageElements.length; p++) {
                Element packageElement = packageElements[p];
                
                // create a coverage summary group to hold the coverage stats on 
                // the package
                CoverageSummaryGroup group = new CoverageSummaryGroup();
                
                // get and set the package name
                String packageName = DOMUtils.getAttribute(packageElement, "name");
                group.setGroupName(packageName);
                
                // get and set the line and method percentage for the package
                group.setLinePercentage(parseLineRate(packageElement));
                group.setMethodPercentage(parseMethodRate(packageElement));
                
                // Groups are added in the order the package elements appear in the document.
                result.addGroup(group);            
            }
        }
        
        return result;
    }
    
    
    /**
     * Parses the line rate from the line coverage child element.
     * 
     * Sample:
     *      <coverage type="line, %" value="98% (126/128)" />
     *      
     * @param element contains the coverage element
     * @return the ratio of covered lines to total lines.
     */
    protected double parseLineRate(Element element) {
        // Stays 0.0 when there is no "line, %" coverage child or its numbers fail to parse.
        double lineRate = 0.0;
        
        // get any child coverage elements, there should only be one for the line data.
        Element[] coverageElements = DOMUtils.getChildElementArray(element, "coverage");
       
        // iterate through the coverage elements and find the one holding the line 
        // data.
        for (int i = 0; i < coverageElements.length; i++) {
            String coverageType = coverageElements[i].getAttribute("type");
            // Type matching ignores case but needs the exact text "line, %", including the comma
            // and space. If several children match, the last one wins.
            if ("line, %".equalsIgnoreCase(coverageType)) {
                String lineRateStr = coverageElements[i].getAttribute("value");
                // strip out the percentage and leave the ratio
                // ie: 98% (126/128) 
                int start = lineRateStr.indexOf("(");
                int end = lineRateStr.indexOf(")");
                // Uses the ratio in parentheses rather than the rounded percentage before it, so
                // "98% (126/128)" becomes "126/128".
                lineRateStr = lineRateStr.substring(start + 1, end);
                
                // split up numerator and denominator.
                int split = lineRateStr.indexOf("/");
                String linesCovered = lineRateStr.substring(0, split);
                String linesTotal = lineRateStr.substring(split + 1);
              
                // parse numbers
                try {
                    // This is floating-point division, so a zero total gives NaN or Infinity
                    // instead of an exception.
                    lineRate = Double.parseDouble(linesCovered) / Double.parseDouble(linesTotal);
                }
                catch (NumberFormatException e) {
                    // A malformed number is only logged, and the rate keeps its previous value.
                    log.warn("Error parsing line percentage", e);
                }
            }
        }
        
        return lineRate;
    }
    
    /**
     * Parses the method rate from the method coverage child element.
     * 
     * Sample:
     *      <coverage type="method, %" value="92%  (11/12)" />
     *      
     * @param element contains the coverage element
     * @return the ratio of covered methods to total methods.
     */
    protected double parseMethodRate(Element element) {
        // Follows the same rules as parseLineRate but matches type "method, %". For example "92%
        // (11/12)" gives about 0.9167, and the double space does no harm because only the text
        // inside the parentheses is read.
        double methodRate = 0.0;
        
        // get any child coverage elements, there should only be one for the method data.
        Element[] coverageElements = DOMUtils.getChildElementArray(element, "coverage");
    
        // iterate through the coverage elements and find the one holding the method 
        // data.
        for (int i = 0; i < coverageElements.length; i++) {
            String coverageType = coverageElements[i].getAttribute("type");
            if ("method, %".equalsIgnoreCase(coverageType)) {
                String methodRateStr = coverageElements[i].getAttribute("value");
                
                // strip out the percentage and leave the ratio
                // ie: 92% (11/12) 
                int start = methodRateStr.indexOf("(");
                int end = methodRateStr.indexOf(")");
                methodRateStr = methodRateStr.substring(start + 1, end);
                
                // split up numerator and denominator.
                int split = methodRateStr.indexOf("/");
                String methodsCovered = methodRateStr.substring(0, split);
                String methodsTotal = methodRateStr.substring(split + 1);
              
                // parse numbers
                try {
                    methodRate = Double.parseDouble(methodsCovered) / Double.parseDouble(methodsTotal);
                }
                catch (NumberFormatException e) {
                    log.warn("Error parsing method percentage", e);
                }
            }
        }
        
        return methodRate;
    }
}
