/*
 * Registers the compiled plug-in once before any test, then runs a full SpotBugs analysis over the
 * compiled fixture class and its nested Later class and compares the reported map names and lines
 * with an expected set. The two tests differ only in the source root given to analyse: the real
 * test source tree, or a temporary root holding nothing but a copy of the fixture source.
 * Registration has to come first because the engine takes its detectors from the shared
 * DetectorFactoryCollection.
 */
package com.custom.detector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.umd.cs.findbugs.BugAnnotation;
import edu.umd.cs.findbugs.BugCollectionBugReporter;
import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.DetectorFactoryCollection;
import edu.umd.cs.findbugs.FindBugs2;
import edu.umd.cs.findbugs.Plugin;
import edu.umd.cs.findbugs.Priorities;
import edu.umd.cs.findbugs.Project;
import edu.umd.cs.findbugs.StringAnnotation;
import edu.umd.cs.findbugs.config.UserPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyDetectorTest {

	private static final String FIXTURE = "fixture/KeyFixture";

	@BeforeAll
	static void loadPlugin() throws Exception {
		// the built plug-in, read through its findbugs.xml and messages.xml
		Plugin.addCustomPlugin(new File("target/classes").toURI());
	}

	// MAP_KEY_UNEXPECTED reports, as "name:line", from a SpotBugs run over the fixture classes
	private static Set<String> analyse(String sourceRoot) throws Exception {
		Project project = new Project();
		// Both class files must already be compiled into target/test-classes; $Later is the file
		// name Java gives the nested class.
		project.addFile("target/test-classes/" + FIXTURE + ".class");
		project.addFile("target/test-classes/" + FIXTURE + "$Later.class");
		// The source root is the only input that changes between the two tests, so it alone
		// decides whether any report appears.
		project.addSourceDirs(List.of(new File(sourceRoot).getAbsolutePath()));
		BugCollectionBugReporter reporter = new BugCollectionBugReporter(project);
		// Reports ranked below normal priority are dropped before they reach the collection.
		reporter.setPriorityThreshold(Priorities.NORMAL_PRIORITY);
		FindBugs2 engine = new FindBugs2();
		engine.setProject(project);
		engine.setBugReporter(reporter);
		engine.setUserPreferences(UserPreferences.createDefaultUserPreferences());
		engine.setDetectorFactoryCollection(DetectorFactoryCollection.instance());
		engine.execute();
		// A sorted set collapses duplicate name:line pairs and compares equal to Set.of whatever
		// the order.
		Set<String> found = new TreeSet<>();
		for (BugInstance bug : reporter.getBugCollection()) {
			for (BugAnnotation annotation : bug.getAnnotations()) {
				// Each string annotation on a matching bug adds its own entry, so a bug with two
				// would give two, such as stamps:15.
				if (bug.getType().equals("MAP_KEY_UNEXPECTED") && annotation instanceof StringAnnotation)
					found.add(((StringAnnotation) annotation).getValue() + ":" + bug.getPrimarySourceLineAnnotation().getStartLine());
			}
		}
		return found;
	}

	@Test
	void reportsLocalsAndStoredFieldsKeyedByListedClassOrSuperclass() throws Exception {
		// stamps: local keyed by the listed class; byDate: putfield, keyed by its superclass;
		// byStamp: putstatic; names and Later.byDate (String keys) are not reported
		assertEquals(Set.of("stamps:15", "byDate:17", "byStamp:18"), analyse("src/test/java"));
	}

	@Test
	void reportsNothingWithoutClassNameTxt(@TempDir Path root) throws Exception {
		// Keeps the package path under the new root so the fixture source still resolves, while
		// leaving every other file of src/test/java behind.
		Path source = root.resolve("java/" + FIXTURE + ".java");
		Files.createDirectories(source.getParent());
		Files.copy(Path.of("src/test/java/" + FIXTURE + ".java"), source);
		assertEquals(Set.of(), analyse(root.resolve("java").toString()));
	}
}
