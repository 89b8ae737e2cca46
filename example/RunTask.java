// Does Gradle's part for the example, as `gradle TASK` would: Gradle's own ProjectBuilder builds the
// project in DIR in-process, applies DIR/build.gradle, then runs the actions of the named task.
// Usage: java RunTask.java DIR TASK

import java.io.File;
import java.util.Map;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public class RunTask {

    public static void main(String[] args) {
        File dir = new File(args[0]).getAbsoluteFile();
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        project.apply(Map.of("from", new File(dir, "build.gradle")));
        // An unknown task name fails here with Gradle's UnknownTaskException.
        Task task = project.getTasks().getByName(args[1]);
        // Only this task's own actions run, in order; tasks it depends on are never executed
        // first.
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
        // ProjectBuilder leaves non-daemon threads behind
        System.exit(0);
    }
}
