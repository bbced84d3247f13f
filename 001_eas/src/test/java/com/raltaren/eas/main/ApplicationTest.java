/*
 * Checks Application.loadEMSservers: columns map to EMSServerDetails fields by header name rather
 * than by position, an empty cell gives an empty string, and a missing file gives an empty list
 * instead of an error.
 */
package com.raltaren.eas.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaren.eas.common.EMSServerDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {

	@Test
	void theServerLoaderMapsEachRowByHeaderAndAMissingFileGivesNoRows(@TempDir Path folder) throws Exception {
		Path servers = folder.resolve("EMSServerDetails.csv");
		// The header order differs from the field order, so a positional mapping would put the
		// password into emsurl.
		Files.writeString(servers, "pwd,emsurl,username\nsecret,tcp://ems-a:7222,admin\n,tcp://ems-b:7222,monitor\n");

		List<EMSServerDetails> rows = new Application().loadEMSservers(EMSServerDetails.class, servers.toString());

		assertEquals(2, rows.size());
		assertEquals("tcp://ems-a:7222", rows.get(0).getEmsurl());
		assertEquals("admin", rows.get(0).getUsername());
		assertEquals("secret", rows.get(0).getPwd());
		assertEquals("", rows.get(1).getPwd());
		assertTrue(new Application().loadEMSservers(EMSServerDetails.class, folder.resolve("none.csv").toString()).isEmpty());
	}
}
