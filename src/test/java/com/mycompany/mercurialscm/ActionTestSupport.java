package com.mycompany.mercurialscm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nolio.platform.agent.ActionRunner;
import com.nolio.platform.shared.api.ActionResult;
import com.nolio.platform.shared.datamodel.Action;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;

/** Runs actions as the agent does, against a real hg on repositories in a temporary folder. */
abstract class ActionTestSupport {

	@TempDir
	Path dir;

	record Run(ActionResult result, Map<String, Object> outputs) {
	}

	/** Sets the action's inputs, given as NAME, value pairs, and executes it. */
	static Run run(Action action, String... namesAndValues) throws Exception {
		Map<String, String> inputs = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			inputs.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		ActionResult result = ActionRunner.execute(action, inputs);
		return new Run(result, ActionRunner.outputs(action));
	}

	/** Checks that the run succeeded with exit code 0, and returns its Execution Output. */
	static String ok(Run run) {
		assertTrue(run.result().isSuccess(), run.result().getMessage());
		assertEquals(0, run.outputs().get("Exit Code"));
		return String.valueOf(run.outputs().get("Execution Output"));
	}

	/** Runs hg in the temporary folder, checks that it exits 0, and returns what it printed. */
	String hg(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("hg"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	/** A new repository in the temporary folder whose first commit, "first", adds a.txt holding "one". */
	Path repo(String name) throws Exception {
		Path repo = dir.resolve(name);
		hg("init", repo.toString());
		commit(repo, "a.txt", "one\n", "first");
		return repo;
	}

	/** Writes the file in the repository and commits all changes. */
	void commit(Path repo, String file, String content, String message) throws Exception {
		Files.writeString(repo.resolve(file), content);
		hg("commit", "-R", repo.toString(), "-A", "-m", message);
	}

	/** The description of the repository's tip. */
	String tip(Path repo) throws Exception {
		return hg("log", "-R", repo.toString(), "-r", "tip", "-T", "{desc}");
	}
}
