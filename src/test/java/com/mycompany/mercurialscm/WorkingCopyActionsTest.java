/*
 * Checks the working-copy actions (init, status, add, addremove, forget, remove, copy, rename,
 * commit, revert, update, diff, archive, summary, verify, version and recover) with real hg in the
 * temporary folder. Most tests pass --cwd or -R with the repository path in OPTION, and give file
 * names relative to it in FILE, SOURCE, DEST or NAME. Results are checked against hg status, file
 * contents or the action's outputs. The recover test also pins how a failing run reports its exit
 * code, error output and message.
 */
package com.mycompany.mercurialscm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WorkingCopyActionsTest extends ActionTestSupport {

	@Test
	void initCreatesARepositoryThatStatusReads() throws Exception {
		Path repo = dir.resolve("repo");
		// Init takes only DEST, with no OPTION input.
		ok(run(new MercurialInit(), "DEST", repo.toString()));
		assertTrue(Files.isDirectory(repo.resolve(".hg")));

		Files.writeString(repo.resolve("new.txt"), "new\n");
		Files.writeString(repo.resolve("other.txt"), "other\n");
		// other.txt is untracked as well, so a single line shows that the FILE input restricted
		// status to new.txt.
		assertEquals("? new.txt\n", ok(run(new MercurialStatus(), "OPTION", "--cwd " + repo, "FILE", "new.txt")));
	}

	@Test
	void addFileSchedulesTheFile() throws Exception {
		Path repo = repo("repo");
		Files.writeString(repo.resolve("b.txt"), "b\n");
		Files.writeString(repo.resolve("c.txt"), "c\n");
		// c.txt, also new, is not named and must stay untracked.
		ok(run(new MercurialAddFile(), "OPTION", "--cwd " + repo, "FILE", "b.txt"));
		assertEquals("A b.txt\n? c.txt\n", hg("status", "-R", repo.toString()));
	}

	@Test
	void addremoveAddsNewFilesAndRemovesMissingOnes() throws Exception {
		Path repo = repo("repo");
		Files.delete(repo.resolve("a.txt"));
		Files.writeString(repo.resolve("b.txt"), "b\n");
		Files.writeString(repo.resolve("c.txt"), "c\n");
		// One FILE value carries two names. The missing a.txt is marked removed, the new b.txt is
		// added, and c.txt, which is not named, stays untracked.
		ok(run(new MercurialAddremoveFile(), "OPTION", "--cwd " + repo, "FILE", "a.txt b.txt"));
		assertEquals("A b.txt\nR a.txt\n? c.txt\n", hg("status", "-R", repo.toString()));
	}

	@Test
	void forgetStopsTrackingTheFileAndKeepsIt() throws Exception {
		Path repo = repo("repo");
		// forget marks the file removed from tracking but leaves it on disk, unlike remove below.
		ok(run(new MercurialForget(), "OPTION", "--cwd " + repo, "FILE", "a.txt"));
		assertEquals("R a.txt\n", hg("status", "-R", repo.toString()));
		assertTrue(Files.exists(repo.resolve("a.txt")));
	}

	@Test
	void removeDeletesTheFile() throws Exception {
		Path repo = repo("repo");
		// remove both marks the file removed and deletes it from disk.
		ok(run(new MercurialRemove(), "OPTION", "--cwd " + repo, "FILE", "a.txt"));
		assertEquals("R a.txt\n", hg("status", "-R", repo.toString()));
		assertFalse(Files.exists(repo.resolve("a.txt")));
	}

	@Test
	void copyMarksTheDestinationAsACopy() throws Exception {
		Path repo = repo("repo");
		ok(run(new MercurialCopy(), "OPTION", "--cwd " + repo, "SOURCE", "a.txt", "DEST", "b.txt"));
		// With -C, status prints the copy source indented under the added file.
		assertEquals("A b.txt\n  a.txt\n", hg("status", "-C", "-R", repo.toString()));
	}

	@Test
	void renameMovesTheFile() throws Exception {
		Path repo = repo("repo");
		ok(run(new MercurialRename(), "OPTION", "--cwd " + repo, "SOURCE", "a.txt", "DEST", "b.txt"));
		// A rename is recorded as an added copy of a.txt plus the removal of a.txt.
		assertEquals("A b.txt\n  a.txt\nR a.txt\n", hg("status", "-C", "-R", repo.toString()));
	}

	@Test
	void commitRecordsTheChanges() throws Exception {
		Path repo = repo("repo");
		Files.writeString(repo.resolve("a.txt"), "two\n");
		Files.writeString(repo.resolve("b.txt"), "b\n");
		hg("add", "-R", repo.toString(), repo.resolve("b.txt").toString());
		// Only a.txt is named for the commit, so the newly added b.txt stays pending as "A".
		ok(run(new MercurialCommit(), "OPTION", "--cwd " + repo + " -m second", "FILE", "a.txt"));
		assertEquals("second", tip(repo));
		assertEquals("A b.txt\n", hg("status", "-R", repo.toString()));
	}

	@Test
	void revertRestoresTheFile() throws Exception {
		Path repo = repo("repo");
		Files.writeString(repo.resolve("a.txt"), "changed\n");
		// --no-backup keeps revert from leaving a copy of the changed file beside it.
		ok(run(new MercurialRevert(), "OPTION", "--cwd " + repo + " --no-backup", "NAME", "a.txt"));
		assertEquals("one\n", Files.readString(repo.resolve("a.txt")));
	}

	@Test
	void updateChecksOutTheRevision() throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "two\n", "second");
		// Updating to revision 0 replaces revision 1's "two" with "one" on disk.
		ok(run(new MercurialUpdate(), "OPTION", "-R " + repo + " -r 0"));
		assertEquals("one\n", Files.readString(repo.resolve("a.txt")));
	}

	@Test
	void diffShowsTheChange() throws Exception {
		Path repo = repo("repo");
		commit(repo, "b.txt", "b\n", "second");
		Files.writeString(repo.resolve("a.txt"), "two\n");
		Files.writeString(repo.resolve("b.txt"), "changed\n");
		String diff = ok(run(new MercurialDiff(), "OPTION", "-R " + repo + " --git", "FILE", repo.resolve("a.txt").toString()));
		assertTrue(diff.startsWith("diff --git a/a.txt b/a.txt\n"));
		assertTrue(diff.endsWith("-one\n+two\n"));
		// b.txt was changed too; its absence shows that the FILE input limited the diff to a.txt.
		assertFalse(diff.contains("b.txt"));
	}

	@Test
	void archiveWritesTheFilesOfTheRevision() throws Exception {
		Path repo = repo("repo");
		Path archive = dir.resolve("archive");
		// Without -r, the archive holds the working copy's parent, revision 0.
		ok(run(new MercurialArchive(), "OPTION", "-R " + repo, "DEST", archive.toString()));
		assertEquals("one\n", Files.readString(archive.resolve("a.txt")));
	}

	@Test
	void summaryShowsTheParent() throws Exception {
		Path repo = repo("repo");
		assertTrue(ok(run(new MercurialSummary(), "OPTION", "-R " + repo)).startsWith("parent: 0:"));
	}

	@Test
	void verifyChecksTheRepository() throws Exception {
		Path repo = repo("repo");
		// The repository has one commit that adds one file, hence the counts of 1.
		assertTrue(ok(run(new MercurialVerify(), "OPTION", "-R " + repo)).contains("checked 1 changesets with 1 changes to 1 files"));
	}

	@Test
	void versionPrintsTheVersionOfHg() throws Exception {
		// The version number changes between installs, so only the shape of the single -q line is
		// matched.
		assertTrue(ok(run(new MercurialVersion(), "OPTION", "-q")).matches("Mercurial Distributed SCM \\(version [^)]+\\)\n"));
	}

	@Test
	void recoverWithNoInterruptedTransactionFailsWithHgsExitCodeAndError() throws Exception {
		Path repo = repo("repo");
		// With nothing to recover, hg exits 1; the run is checked field by field because ok()
		// would reject it.
		Run run = run(new MercurialRecover(), "OPTION", "-R " + repo);
		assertFalse(run.result().isSuccess());
		assertEquals(1, run.outputs().get("Exit Code"));
		assertEquals("no interrupted transaction available\n", run.outputs().get("Error Output"));
		// On this failure, hg's text lands in Error Output while Execution Output stays null, not
		// an empty string.
		assertNull(run.outputs().get("Execution Output"));
		// The message joins "Execution failed", the exit code, the error text with its newline,
		// and a trailing " <br/>".
		assertEquals("Execution failed 1 no interrupted transaction available\n <br/>", run.result().getMessage());
	}
}
