/*
 * Runs merge, resolve and graft actions on repositories from twoHeads(), where revisions 1 and 2
 * both branch off revision 0, and 2 is the working copy's parent. Each test compares what the
 * action leaves behind with what hg reports: the working copy's parents, the resolve state, the
 * tip or the files on disk.
 */
package com.mycompany.mercurialscm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MergeActionsTest extends ActionTestSupport {

	/** A repository with two heads from its first commit: 1 writes a.txt, 2 writes the file given, and is checked out. */
	Path twoHeads(String file) throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "one\ntwo\n", "second");
		// Going back to revision 0 before the next commit is what makes that commit a second head
		// instead of a child of revision 1.
		hg("update", "-R", repo.toString(), "-r", "0");
		commit(repo, file, "three\n", "third");
		return repo;
	}

	@Test
	void mergeMergesTheOtherHead() throws Exception {
		Path repo = twoHeads("b.txt");
		assertTrue(ok(run(new MercurialMerge(), "OPTION", "-R " + repo)).contains("(branch merge, don't forget to commit)"));
		// p1() is the revision checked out, 2, and p2() is the head merged in, 1; the merge is
		// left uncommitted.
		assertEquals("2 1 ", hg("log", "-R", repo.toString(), "-r", "p1()+p2()", "-T", "{rev} "));
		assertEquals("one\ntwo\n", Files.readString(repo.resolve("a.txt")));
	}

	@Test
	void resolveMarksTheConflictResolved() throws Exception {
		// Both heads change a.txt, and the two later commits add b.txt with different text on each
		// head, so merging revision 4 with revision 3 conflicts in both files. internal:fail
		// leaves both unresolved and makes the merge action fail.
		Path repo = twoHeads("a.txt");
		commit(repo, "b.txt", "three\n", "fourth");
		hg("update", "-R", repo.toString(), "-r", "1");
		commit(repo, "b.txt", "two\n", "fifth");
		assertFalse(run(new MercurialMerge(), "OPTION", "-R " + repo + " --tool internal:fail").result().isSuccess());
		assertEquals("U a.txt\nU b.txt\n", hg("resolve", "-R", repo.toString(), "-l"));
		// Only a.txt is named, so b.txt must stay unresolved.
		ok(run(new MercurialResolve(), "OPTION", "-R " + repo + " -m", "FILE", repo.resolve("a.txt").toString()));
		assertEquals("R a.txt\nU b.txt\n", hg("resolve", "-R", repo.toString(), "-l"));
	}

	@Test
	void graftCopiesTheChangeFromTheOtherHead() throws Exception {
		Path repo = twoHeads("b.txt");
		// Revision 1 is copied onto revision 2 with its description, so the tip reads "second" and
		// holds a.txt from 1 and b.txt from 2.
		ok(run(new MercurialGraft(), "OPTION", "-R " + repo, "REV", "1"));
		assertEquals("second", tip(repo));
		assertEquals("one\ntwo\n", Files.readString(repo.resolve("a.txt")));
		assertEquals("three\n", Files.readString(repo.resolve("b.txt")));
	}
}
