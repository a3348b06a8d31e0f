/*
 * Exercises the clone, incoming, outgoing, pull, push, paths, bundle and unbundle actions between
 * repositories in the temporary folder. Those repositories are built with repo() and cloned with
 * real hg, so each clone's default path points back at the first repository. The tests give the
 * other repository as SOURCE or DEST. Their checks show the action used that input and not the
 * default path. Most tests go through ok(), which demands exit code 0; the no-changes case reads
 * the outputs itself because hg exits 1 there.
 */
package com.mycompany.mercurialscm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RemoteActionsTest extends ActionTestSupport {

	/** A clone of the repository, under the name given, whose default path is the repository. */
	Path cloneOf(Path repo, String name) throws Exception {
		// The name is relative and hg() runs in the temporary folder, so the clone lands at
		// dir/name.
		hg("clone", repo.toString(), name);
		return dir.resolve(name);
	}

	@Test
	void cloneProjectCopiesTheRepositoryWithTheOptionsGiven() throws Exception {
		Path repo = repo("repo");
		Path clone = dir.resolve("clone");
		// -U clones without checking out, so the history has revision 0 but a.txt is absent from
		// disk.
		ok(run(new MercurialCloneProject(), "OPTION", "-U", "SOURCE", repo.toString(), "DEST", clone.toString()));
		assertEquals("first", tip(clone));
		assertFalse(Files.exists(clone.resolve("a.txt")));
	}

	@Test
	void incomingShowsTheChangesetsToPullFromTheSource() throws Exception {
		Path repo = repo("repo");
		Path clone = cloneOf(repo, "clone");
		Path other = cloneOf(repo, "other");
		commit(other, "a.txt", "two\n", "second");
		String incoming = ok(run(new MercurialIncoming(), "OPTION", "-R " + clone, "SOURCE", other.toString()));
		assertTrue(incoming.startsWith("comparing with " + other + "\n"));
		assertTrue(incoming.endsWith("summary:     second\n\n"));
		// incoming only lists changesets, so the clone's tip is still revision 0.
		assertEquals("first", tip(clone));
	}

	@Test
	void outgoingShowsTheChangesetsToPushToTheDestination() throws Exception {
		Path repo = repo("repo");
		Path clone = cloneOf(repo, "clone");
		Path other = cloneOf(repo, "other");
		// The push goes to the clone's default path, the original repository. other was cloned
		// before it, so "second" is still missing there and must show as outgoing to DEST.
		commit(clone, "a.txt", "two\n", "second");
		hg("push", "-R", clone.toString());
		commit(clone, "a.txt", "three\n", "third");
		String outgoing = ok(run(new MercurialOutgoing(), "OPTION", "-R " + clone, "DEST", other.toString()));
		assertTrue(outgoing.startsWith("comparing with " + other + "\n"));
		assertTrue(outgoing.contains("summary:     second\n"));
	}

	@Test
	void incomingAndOutgoingSucceedWithExitCode1WhenThereAreNoChangesAndFailWhenThereIsNoRepository() throws Exception {
		Path repo = repo("repo");
		Path clone = cloneOf(repo, "clone");
		// hg exits 1 when there is nothing to transfer; the action must still count as a success,
		// and ok() is avoided because it insists on exit code 0.
		for (Run run : new Run[] { run(new MercurialIncoming(), "OPTION", "-R " + clone, "SOURCE", repo.toString()),
				run(new MercurialOutgoing(), "OPTION", "-R " + clone, "DEST", repo.toString()) }) {
			assertTrue(run.result().isSuccess(), run.result().getMessage());
			assertEquals(1, run.outputs().get("Exit Code"));
			assertTrue(String.valueOf(run.outputs().get("Execution Output")).endsWith("\nno changes found\n"));
		}
		// A path that holds no repository makes hg exit 255, and the action reports failure.
		for (Run run : new Run[] { run(new MercurialIncoming(), "OPTION", "-R " + clone, "SOURCE", dir.resolve("none").toString()),
				run(new MercurialOutgoing(), "OPTION", "-R " + clone, "DEST", dir.resolve("none").toString()) }) {
			assertFalse(run.result().isSuccess());
			assertEquals(255, run.outputs().get("Exit Code"));
		}
	}

	@Test
	void pullBringsTheChangesetsFromTheSource() throws Exception {
		Path repo = repo("repo");
		Path clone = cloneOf(repo, "clone");
		Path other = cloneOf(repo, "other");
		commit(other, "a.txt", "two\n", "second");
		ok(run(new MercurialPull(), "OPTION", "-R " + clone, "SOURCE", other.toString()));
		assertEquals("second", tip(clone));
	}

	@Test
	void pushSendsTheChangesetsToTheDestination() throws Exception {
		Path repo = repo("repo");
		Path clone = cloneOf(repo, "clone");
		Path other = cloneOf(repo, "other");
		commit(clone, "a.txt", "two\n", "second");
		ok(run(new MercurialPush(), "OPTION", "-R " + clone, "DEST", other.toString()));
		assertEquals("second", tip(other));
		// The original repository, the clone's default path, must stay at "first", so the push
		// went only to DEST.
		assertEquals("first", tip(repo));
	}

	@Test
	void pathsShowsThePathOfTheName() throws Exception {
		Path repo = repo("repo");
		Path clone = cloneOf(repo, "clone");
		// hg clone recorded the source as the clone's default path, so naming default prints the
		// original repository's path.
		assertEquals(repo + "\n", ok(run(new MercurialPaths(), "OPTION", "-R " + clone, "NAME", "default")));
	}

	@Test
	void bundleWritesTheChangesetsMissingFromTheDestination() throws Exception {
		Path repo = repo("repo");
		Path clone = cloneOf(repo, "clone");
		commit(repo, "a.txt", "two\n", "second");
		Path bundle = dir.resolve("second.hg");
		// The clone already has revision 0, so a bundle made against it holds only revision 1.
		String bundled = ok(run(new MercurialBundle(), "OPTIONS", "-R " + repo, "FILE", bundle.toString(), "DEST", clone.toString()));
		assertEquals("searching for changes\n1 changesets found\n", bundled);
		// Unbundling into the clone shows that the file written holds the missing changeset.
		hg("unbundle", "-R", clone.toString(), bundle.toString());
		assertEquals("second", tip(clone));
	}

	@Test
	void unbundleAppliesTheBundle() throws Exception {
		Path repo = repo("repo");
		Path bundle = dir.resolve("all.hg");
		hg("bundle", "-R", repo.toString(), "--all", bundle.toString());
		Path empty = dir.resolve("empty");
		hg("init", empty.toString());
		// -u updates the working copy after applying, which is why a.txt exists on disk in what
		// was an empty repository.
		ok(run(new MercurialUnbundle(), "OPTION", "-R " + empty + " -u", "FILE", bundle.toString()));
		assertEquals("first", tip(empty));
		assertEquals("one\n", Files.readString(empty.resolve("a.txt")));
	}
}
