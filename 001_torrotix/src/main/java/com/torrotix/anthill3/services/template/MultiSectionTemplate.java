/*
 * Splits a template's text into section templates and reads the property lines of each. The
 * constructor runs parseSections once. Each block between a begin marker line and the next end
 * marker becomes a new Template, named by the rest of the begin line and wrapped in a
 * TemplateSection, which strips its property lines and sets its content type. Sections are kept in
 * text order for lookups by position and by property, and are grouped by name for lookups by name.
 * A text with no begin marker becomes one section built on the given template itself.
 */
package com.torrotix.anthill3.services.template;

import com.torrotix.anthill3.domain.template.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A wrapper around a Template that splits the sections marked with
 * "## BEGIN SECTION" and "## END SECTION" into separate Template objects.
 * A template without sections is used as a single section.
 *
 */
public class MultiSectionTemplate {
    
    /**
     * Holds one section template and the name/value pairs read from its property lines; building
     * it rewrites the template's text and content type in place.
     */
    static private class TemplateSection {
        
        static private final String PROPERTY = "## PROPERTY ";
        
        private Template template;
        private Map name2value = new HashMap();
        
        public TemplateSection(Template template) {
            this.template = template;
            parseProperties();
            // A line such as "## PROPERTY Content-Type: text/html" sets the content type; without
            // one, text/plain is set, so every section ends up with a non-null content type.
            String contentType = getProperty("Content-Type");
            if (contentType != null) {
                template.setContentType(contentType);
            }
            else {
                template.setContentType("text/plain");
            }
        }
        
        public Template getTemplate() {
            return this.template;
        }
        
        public String getProperty(String name) {
            return (String) this.name2value.get(name);
        }
        
        public void setProperty(String name, String value) {
            MultiSectionTemplate.log.debug("Adding property to template: "+name+"  "+value);
            this.name2value.put(name, value);
        }
        
        public String[] getPropertyNameArray() {
            Set keySet = this.name2value.keySet();
            String[] result = new String[keySet.size()];
            keySet.toArray(result);
            return result;
        }
        
        /**
         * Each marked line is split at its first colon into a trimmed name and value; lines
         * without a colon are skipped, and a repeated name replaces the earlier value. The text is
         * then cut to what follows the last property line, trimmed. Example: "## PROPERTY a:
         * 1\nHello" gives a=1 and the text "Hello".
         */
        private void parseProperties() {
            String text = this.template.getTemplateText();
            int beginIndex = 0;
            int endIndex = template.getTemplateText().length();
            int start = 0;
            int eol;
            while ((start=text.indexOf(PROPERTY, start)) != -1) {
                int endOfPropertyMarker = start+PROPERTY.length();
                eol=endOfLine(text, endOfPropertyMarker);
                // A property on the last line may have no line break, so it runs to the end of the
                // text.
                if (eol == -1) {
                    eol=text.length();
                }
                beginIndex=eol;
                String property = text.substring(endOfPropertyMarker, eol);
                int colonIndex = property.indexOf(":");
                if (colonIndex != -1) {
                    String name = property.substring(0, colonIndex).trim();
                    String value = property.substring(colonIndex+1).trim();
                    setProperty(name, value);
                }
                start=eol;
            }
            template.setTemplateText(text.substring(beginIndex, endIndex).trim());
        }
        
    }
    
    private static final Logger log = 
        Logger.getLogger(MultiSectionTemplate.class.getName());

    private static final String BEGIN = "## BEGIN SECTION ";
    private static final String END = "## END SECTION ";
    
    /**
     * gets the end of the line in a string where the string starts
     * at a given offset.
     * @param s the string   
     * @param start the offset
     * @return the end of the line.
     */
    protected static int endOfLine(String s, int start) {
        // Returns whichever of '\r' or '\n' comes first at or after start, or -1 if neither is
        // present; for a CRLF break this is the '\r'.
        int r = s.indexOf("\r", start);
        int n = s.indexOf("\n", start);
        if (r != -1 && r < n || n == -1) {
            return r;
        }
        else {
            return n;
        }
    }
    
    private Template template;
    /**
     * Keyed by section template in parse order; getTemplateSection relies on this order to return
     * the first section.
     */
    private Map template2templateSection = new LinkedHashMap();
    /**
     * Maps a section name to its templates in text order, since names may repeat; it stays empty
     * for a template without sections.
     */
    private Map name2template = new HashMap();

    /**
     * Constructor
     * @param template the template to extract sections from
     */
    public MultiSectionTemplate(Template template) {
        this.template = template;
        parseSections();
    }

    public Template[] getTemplateSectionArray() {
        Set keySet = this.template2templateSection.keySet();
        Template[] result = new Template[keySet.size()];
        keySet.toArray(result);
        return result;
    }
    
    /**
     * With a single section this returns that section. With several, it returns the first in
     * template order.
     */
    public Template getTemplateSection() {
        Template result = null;
        Template[] templateArray = getTemplateSectionArray();
        if (templateArray.length > 0) {
            result = templateArray[0];
        }
        return result;
    }
    
    public Template[] getTemplateSectionArrayByName(String name) {
        Template[] result = new Template[0];
        List templateList = (List) this.name2template.get(name);
        if (templateList != null) {
            result = new Template[templateList.size()];
            templateList.toArray(result);
        }
        return result;
    }

    public Template getTemplateSectionByName(String name)
    throws TemplateSectionNotFoundException {
        Template result = null;
        Template[] templateArray = getTemplateSectionArrayByName(name);
        if (templateArray.length > 0) {
            result = templateArray[0];
        }
        
        // A template without begin markers registers no names, so every lookup by name on it
        // throws.
        if (result == null) {
            throw new TemplateSectionNotFoundException(name);
        }
        
        return result;
    }

    public String getProperty(Template template, String name) {
        String result = null;
        TemplateSection section = (TemplateSection) this.template2templateSection.get(template);
        if (section != null) {
            result = section.getProperty(name);
        }
        return result;
    }

    public String[] getPropertyNameArray(Template template) {
        String[] result = new String[0];
        TemplateSection section = (TemplateSection) this.template2templateSection.get(template);
        if (section != null) {
            result = section.getPropertyNameArray();
        }
        return result;
    }

    private void parseSections() {
        String text = template.getTemplateText();
        
        int beginIndex;
        int endIndex;
        int start = 0;
        
        beginIndex = text.indexOf(BEGIN);
        // With no begin marker, the given template itself is wrapped, so property parsing rewrites
        // its text and content type.
        if (beginIndex == -1) {
            List templateList = new ArrayList();
            TemplateSection monoSection = new TemplateSection(template);
            templateList.add(monoSection.getTemplate());
            this.template2templateSection.put(template, monoSection);
        }
        else { 
            while ((beginIndex=text.indexOf(BEGIN, start)) != -1) {
                int eol;
                // The name is the rest of the begin line, trimmed: "## BEGIN SECTION body\n" gives
                // "body".
                start = beginIndex+BEGIN.length();
                eol=endOfLine(text, start);
                if (eol == -1) {
                    eol=text.length();
                }
                beginIndex=eol;
                String sectionName = text.substring(start, eol).trim();
                log.debug("found section "+sectionName);
                start = eol+1;
        
                endIndex=text.indexOf(END, start);
                // When an end marker is found, its index is at least start, so this fires only
                // when no end marker (including its trailing space) follows.
                if (endIndex < beginIndex) {
                    throw new IllegalStateException("Did not find "+END+" for section '"+sectionName+"' in template");
                }
                
                String sectionText = text.substring(beginIndex, endIndex);
                Template newTemplate = new Template();
                newTemplate.setName(sectionName);
                // The section keeps the parent's context script; TemplateSection then sets its
                // content type from the section's own properties.
                newTemplate.setContextScript(template.getContextScript());
                newTemplate.setTemplateText(sectionText+System.getProperty("line.separator"));
                TemplateSection section = new TemplateSection(newTemplate);
                this.template2templateSection.put(newTemplate, section);
                List templateList = (List) this.name2template.get(sectionName);
                if (templateList == null) {
                    templateList = new ArrayList();
                    this.name2template.put(sectionName, templateList);
                }
                templateList.add(newTemplate);
                
                // The next begin marker is searched from this end marker, so any text between
                // sections is dropped.
                start = endIndex;
            }
        }
    }
    
    public int getTemplateCount() {
        return template2templateSection.size();
    }
}
