package com.mycompany.mercurialscm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WorkingCopyActionsTest extends ActionTestSupport {

	@Test
	void initCreatesARepositoryThatStatusReads() throws Exception {
		Path repo = dir.resolve("repo");
		ok(run(new MercurialInit(), "DEST", repo.toString()));
		assertTrue(Files.isDirectory(repo.resolve(".hg")));

		Files.writeString(repo.resolve("new.txt"), "new\n");
		assertEquals("? new.txt\n", ok(run(new MercurialStatus(), "OPTION", "-R " + repo)));
	}
}
