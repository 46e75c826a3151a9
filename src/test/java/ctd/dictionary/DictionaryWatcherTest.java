/*
 * Starts a local ZooKeeper stub and gives its address to the server through ctd.zkServer before
 * logging on, so the server's watcher connects to it. The test reads officeType once so its old
 * text is loaded, rewrites the file, then publishes a reload on the dictionary topic; the new text
 * shows that the controller reloaded it.
 */
package ctd.dictionary;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.controller.watcher.WatchHelper;
import ctd.controller.watcher.WatcherCommands;
import ctd.service.dao.SimpleServicesTest;
import ctd.stubs.ZooKeeperLauncher;

/**
 * With the active store on, a change published on the dictionary topic reaches the dictionary watcher, which
 * reloads the dictionary in DictionaryController.
 */
public class DictionaryWatcherTest {

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the stub pick a free port; the property has to be set before logon starts
		// the server.
		System.setProperty("ctd.zkServer", ZooKeeperLauncher.start(0));
		SimpleServicesTest.logon("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		ZooKeeperLauncher.stop();
	}

	@Test
	public void publishedChangeReloadsTheDictionary() throws Exception {
		assertEquals("科室", DictionaryController.instance().get("officeType").getText("02"));
		Files.write(new File(TestServer.webapp(), "WEB-INF/config/dictionary/officeType.xml").toPath(),
				"<dic><item key='02' text='临床科室'/></dic>".getBytes(StandardCharsets.UTF_8));
		// The file alone is not enough: the controller is expected to reload only once this
		// command reaches the watcher.
		WatchHelper.send(WatchHelper.DICTIONARY, "officeType", WatcherCommands.CMD_RELOAD);
		assertEquals("临床科室", DictionaryController.instance().get("officeType").getText("02"));
	}
}
