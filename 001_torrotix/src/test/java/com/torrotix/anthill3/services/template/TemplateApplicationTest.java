/*
 * Builds template text with eight marked sections and applies it ten times over. Each time it
 * checks the name and the text taken from the section marked Part1.
 */
package com.torrotix.anthill3.services.template;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.domain.template.Template;

import org.junit.Test;

public class TemplateApplicationTest {

    /**
     * A template without a content type is split into its sections, and the first one is used.
     */
    @Test
    public void templateWithoutContentTypeUsesItsFirstSection() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each of the eight sections reads like "## BEGIN SECTION Part3", "part 3", "## END
        // SECTION Part3", so section i outputs part i.
        for (int i = 1; i <= 8; i++) {
            text.append("## BEGIN SECTION Part").append(i).append("\n");
            text.append("part ").append(i).append("\n");
            text.append("## END SECTION Part").append(i).append("\n");
        }
        // A new template and application each round, so every one of the ten applications must
        // pick Part1, not just the first.
        for (int i = 0; i < 10; i++) {
            Template template = new Template();
            template.setTemplateText(text.toString());
            TemplateApplication application = new TemplateApplication(template);
            assertEquals("Part1", application.getTemplate().getName());
            // trim drops the newline that follows "part 1" inside the section.
            assertEquals("part 1", application.getString().trim());
        }
    }
}
