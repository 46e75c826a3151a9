/*
 * Regenerates each Hibernate mapping shipped in src/main/resources/mapping into
 * target/made-mappings and compares each pair as UTF-8 text. ctd.mappingHome is set before the
 * logon call reaches the running program, so the maker writes into the target folder rather than
 * over the shipped files.
 */
package ctd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import ctd.TestServer;

/**
 * The mappings that MappingFileMaker makes from the schemas (with mappingMeaker.ftl) are the ones shipped.
 */
public class MappingFileMakerTest {

	@Test
	public void madeMappingsEqualTheShippedOnes() throws Exception {
		File made = new File("target/made-mappings");
		made.mkdirs();
		System.setProperty("ctd.mappingHome", made.getAbsolutePath());
		assertEquals(200, new TestServer.Client().call("logon", "uid", "admin", "psw", "123").get("x-response-code"));
		File[] shipped = new File("src/main/resources/mapping").listFiles();
		assertTrue(shipped.length > 0);
		for (File f : shipped) {
			// The entity name is the file name without .hbm.xml, and makeMappingFile returns true
			// on success.
			assertTrue(f.getName(), MappingFileMaker.makeMappingFile("", f.getName().replace(".hbm.xml", "")));
		}
		for (File f : shipped) {
			assertEquals(f.getName(), read(f), read(new File(made, f.getName())));
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
