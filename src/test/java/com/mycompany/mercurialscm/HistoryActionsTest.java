/*
 * Checks each history, tag, branch and phase action by running it with real hg on a repository
 * that repo() builds afresh, whose revision 0, "first", adds a.txt holding "one". Most tests pass
 * "-R" and the repository path, plus any flags, in the OPTION input. The other inputs (FILE, REV,
 * NAME, PATTERN, SOURCE, PATCH) carry hg's remaining arguments. Each test then compares the
 * action's Execution Output, or the repository state that hg reports afterwards, with what hg
 * itself would give.
 */
package com.mycompany.mercurialscm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class HistoryActionsTest extends ActionTestSupport {

	@Test
	void logShowsTheCommitsOfTheFile() throws Exception {
		Path repo = repo("repo");
		commit(repo, "b.txt", "b\n", "second");
		// Commit 1 touches only b.txt, so a.txt's history is revision 0 alone, and -q prints it as
		// one "rev:short-hash" line with a 12-digit hash.
		String log = ok(run(new MercurialLog(), "OPTION", "-R " + repo + " -q", "FILE", repo.resolve("a.txt").toString()));
		assertTrue(log.matches("0:[0-9a-f]{12}\n"));
	}

	@Test
	void annotateShowsTheRevisionAndNumberOfEachLine() throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "one\ntwo\n", "second");
		assertEquals("0:1: one\n1:2: two\n", ok(run(new MercurialAnnotate(), "OPTION", "-R " + repo + " -l", "FILE", repo.resolve("a.txt").toString())));
	}

	@Test
	void catPrintsTheFileAsItWasAtTheRevision() throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "two\n", "second");
		// The working copy now holds "two", so getting "one" shows that the -r 0 in OPTION reached
		// hg.
		assertEquals("one\n", ok(run(new MercurialCat(), "OPTION", "-R " + repo + " -r 0", "FILE", repo.resolve("a.txt").toString())));
	}

	@Test
	void exportPrintsTheChangesetAsAPatch() throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "two\n", "second");
		String patch = ok(run(new MercurialExport(), "OPTION", "-R " + repo, "REV", "0"));
		assertTrue(patch.startsWith("# HG changeset patch\n"));
		// Revision 0 created a.txt, so its single hunk runs from an empty file to one line, and
		// that hunk ends the patch.
		assertTrue(patch.endsWith("@@ -0,0 +1,1 @@\n+one\n"));
	}

	@Test
	void importCommitsThePatch() throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "one\ntwo\n", "second");
		Path patch = dir.resolve("second.patch");
		// The patch holds revision 1, and the clone keeps only revision 0, its parent, so the
		// import has a clean base; "clone" is relative, and hg() runs in the temporary folder.
		hg("export", "-R", repo.toString(), "-r", "1", "-o", patch.toString());
		hg("clone", "-r", "0", repo.toString(), "clone");
		Path clone = dir.resolve("clone");
		ok(run(new MercurialImport(), "OPTION", "-R " + clone, "PATCH", patch.toString()));
		assertEquals("second", tip(clone));
		assertEquals("one\ntwo\n", Files.readString(clone.resolve("a.txt")));
	}

	@Test
	void filesListsTheTrackedFiles() throws Exception {
		Path repo = repo("repo");
		commit(repo, "b.txt", "b\n", "second");
		// --cwd makes the relative pattern resolve inside the repository, and the pattern leaves
		// out b.txt, although b.txt is tracked too.
		assertEquals("a.txt\n", ok(run(new MercurialFiles(), "OPTION", "--cwd " + repo, "PATTERN", "a.txt")));
	}

	@Test
	void manifestListsTheFilesOfTheRevision() throws Exception {
		Path repo = repo("repo");
		commit(repo, "b.txt", "b\n", "second");
		// b.txt arrived in revision 1, so the manifest of revision 0 lists only a.txt.
		assertEquals("a.txt\n", ok(run(new MercurialManifest(), "OPTION", "-R " + repo + " -r 0")));
	}

	@Test
	void grepFindsThePatternInTheFiles() throws Exception {
		Path repo = repo("repo");
		commit(repo, "b.txt", "bone\nb\n", "second");
		// The expression o.e also matches "one" in a.txt, so a single hit shows that the FILE
		// input limited the search to b.txt.
		assertEquals("b.txt:bone\n", ok(run(new MercurialGrep(), "OPTION", "-R " + repo, "PATTERN", "o.e",
				"FILE", repo.resolve("b.txt").toString())));
	}

	@Test
	void headsShowsTheHeadOfTheBranchOfTheRevision() throws Exception {
		Path repo = repo("repo");
		// Revision 1 is committed on branch feature, so revision 0 stays the only head of default;
		// heads of the branch of REV 0 must therefore name revision 0 and nothing on feature.
		hg("branch", "-R", repo.toString(), "feature");
		commit(repo, "a.txt", "two\n", "second");
		String heads = ok(run(new MercurialHeads(), "OPTION", "-R " + repo, "REV", "0"));
		assertTrue(heads.startsWith("changeset:   0:"));
		assertFalse(heads.contains("feature"));
	}

	@Test
	void identifyShowsTheRevisionOfTheSource() throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "two\n", "second");
		// The expected value comes from hg itself, since the hash of revision 0 differs from run
		// to run.
		assertEquals(hg("log", "-R", repo.toString(), "-r", "0", "-T", "{node|short}\n"),
				ok(run(new MercurialIdentify(), "OPTION", "-r 0", "SOURCE", repo.toString())));
	}

	@Test
	void tagNamesTheRevision() throws Exception {
		Path repo = repo("repo");
		ok(run(new MercurialTag(), "OPTION", "-R " + repo + " -r 0", "NAME", "v1"));
		// Tagging writes a new commit (revision 1) holding the tag, but the tag points at revision
		// 0, so it is revision 0's {tags} that reads v1.
		assertEquals("v1", hg("log", "-R", repo.toString(), "-r", "0", "-T", "{tags}"));
	}

	@Test
	void tagsListsTheTags() throws Exception {
		Path repo = repo("repo");
		hg("tag", "-R", repo.toString(), "v1");
		String tags = ok(run(new MercurialTags(), "OPTION", "-R " + repo));
		// Tags are listed newest first: tip is now the tag commit, and v1 follows on a later line.
		assertTrue(tags.startsWith("tip "));
		assertTrue(tags.contains("\nv1 "));
	}

	@Test
	void bookmarkCreatesTheBookmark() throws Exception {
		Path repo = repo("repo");
		// The bookmark is created with no revision given, so it lands on the working copy's
		// parent, revision 0.
		ok(run(new MercurialBookmark(), "OPTIONS", "-R " + repo, "NAME", "mark"));
		assertEquals("mark", hg("log", "-R", repo.toString(), "-r", "0", "-T", "{bookmarks}"));
	}

	@Test
	void branchSetsTheBranchOfTheWorkingCopy() throws Exception {
		Path repo = repo("repo");
		// Setting a branch needs no commit; hg branch with no name reads the working copy's branch
		// back.
		ok(run(new MercurialBranch(), "OPTIONS", "-R " + repo, "NAME", "feature"));
		assertEquals("feature\n", hg("branch", "-R", repo.toString()));
	}

	@Test
	void branchesListsTheBranches() throws Exception {
		Path repo = repo("repo");
		hg("branch", "-R", repo.toString(), "feature");
		commit(repo, "a.txt", "two\n", "second");
		String branches = ok(run(new MercurialBranches(), "OPTIONS", "-R " + repo));
		// The branches are listed newest first, so feature, at revision 1, comes before default,
		// at revision 0.
		assertTrue(branches.startsWith("feature "));
		assertTrue(branches.contains("\ndefault "));
	}

	@Test
	void phaseSetsThePhaseOfTheRevision() throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "two\n", "second");
		// Only revision 0 is made public; revision 1, a child left untouched, must stay draft.
		ok(run(new MercurialPhase(), "OPTION", "-R " + repo + " --public", "REV", "0"));
		assertEquals("0: public\n1: draft\n", hg("phase", "-R", repo.toString(), "-r", "0:1"));
	}

	@Test
	void backoutCommitsTheReverseOfTheChangeset() throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "two\n", "second");
		// The change being undone is the tip, so backout commits its reverse with the -m message,
		// and a.txt returns to revision 0's content.
		ok(run(new MercurialBackout(), "OPTION", "-R " + repo + " -m back", "REV", "1"));
		assertEquals("back", tip(repo));
		assertEquals("one\n", Files.readString(repo.resolve("a.txt")));
	}

	@Test
	void bisectNamesTheFirstBadRevision() throws Exception {
		Path repo = repo("repo");
		commit(repo, "a.txt", "two\n", "second");
		commit(repo, "a.txt", "three\n", "third");
		// Revision 0 is marked good beforehand and the action marks revision 1 bad; nothing is
		// left between them, so bisect ends at once and names revision 1. Revision 2 lies outside
		// the range.
		hg("bisect", "-R", repo.toString(), "--good", "0");
		String bisect = ok(run(new MercurialBisect(), "OPTION", "-R " + repo + " --bad", "REV", "1"));
		assertTrue(bisect.startsWith("The first bad revision is:\nchangeset:   1:"));
	}
}
