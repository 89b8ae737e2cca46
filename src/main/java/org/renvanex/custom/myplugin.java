/*
 * Gradle plugin that, when applied, adds a MyExtension under the name customAdd and registers a
 * WriteName task whose first action prints hello; the task is configured lazily, so the action is
 * attached only when the task is created.
 */
package org.renvanex.custom;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskProvider;

public class myplugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {

        project.getExtensions().create("customAdd" , MyExtension.class);

        TaskProvider<Task> writeName = project.getTasks().register("WriteName");

        writeName.configure(writeTask -> writeTask.doFirst(new Action<Task>() {
            @Override
            public void execute(Task task) {
                System.out.println("hello");
            }
        }));
    }
}
