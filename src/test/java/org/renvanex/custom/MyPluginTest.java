/*
 * Applies the plug-in by its id to an in-memory project, checks that it registered a customAdd
 * extension of type MyExtension, then runs the WriteName task's actions directly and expects them
 * to print hello.
 */
package org.renvanex.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;

class MyPluginTest {

    @Test
    void appliedByIdAddsCustomAddAndWriteNamePrintsHello() {
        Project project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("org.renvanex.custom");
        assertTrue(project.getExtensions().getByName("customAdd") instanceof MyExtension);

        Task task = project.getTasks().getByName("WriteName");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush makes the printed text reach the buffer at once, and the finally block puts
        // the real stream back even if an action throws.
        System.setOut(new PrintStream(out, true));
        try {
            for (Action<? super Task> action : task.getActions()) {
                action.execute(task);
            }
        } finally {
            System.setOut(stdout);
        }
        // Trimming drops the line break that println adds.
        assertEquals("hello", out.toString().trim());
    }
}
