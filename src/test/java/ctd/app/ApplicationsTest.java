/*
 * Runs against the shared TestServer with an embedded ZooKeeper, so that the active store is on.
 * Tests switch the thread's user with as() and call the menu and home-page services in-process.
 * They drive domainConfig, dicConfig and applicationConfig over HTTP as admin. They also check
 * that reload commands sent through WatchHelper make the role, application and organ controllers
 * pick up files edited in the webapp copy. Each assertion right after a send requires that command
 * to have taken effect by the time send returns.
 */
package ctd.app;

import static ctd.service.dao.SimpleServicesTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ctd.TestServer;
import ctd.account.AccountCenter;
import ctd.account.organ.OrganController;
import ctd.account.role.RoleController;
import ctd.app.menu.MenuController;
import ctd.config.app.Application;
import ctd.config.app.Catalog;
import ctd.config.app.Module;
import ctd.controller.watcher.WatchHelper;
import ctd.controller.watcher.WatcherCommands;
import ctd.dictionary.Dictionaries;
import ctd.dictionary.DictionaryController;
import ctd.service.dao.SimpleServicesTest;
import ctd.service.home.HomePageService;
import ctd.stubs.ZooKeeperLauncher;
import ctd.util.AppContextHolder;
import ctd.util.DomainUtil;
import ctd.util.context.ContextUtils;

/**
 * Applications of the other version over the built ones, with the active store on: the menu of the user's authorized
 * apps, the home page (modules, layout, index apps), domains (domainConfig), and the watchers of roles, units and
 * applications reloading on a published change.
 */
public class ApplicationsTest {

	@BeforeClass
	public static void start() throws Exception {
		// ZooKeeper starts on port 0, and its returned address goes into ctd.zkServer before the
		// logon, the first server call of this class.
		System.setProperty("ctd.zkServer", ZooKeeperLauncher.start(0));
		SimpleServicesTest.logon("admin");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops the embedded ZooKeeper after all tests of the class.
		ZooKeeperLauncher.stop();
	}

	/** the user's token in this thread, as the front servlet sets it */
	static void as(String uid) throws Exception {
		// Puts the user's first token into this thread's context, where in-process services read
		// the current user.
		ContextUtils.put("$userRoleToken", AccountCenter.getUser(uid).getUserRoleTokens().iterator().next());
	}

	@Test
	public void menuHoldsTheAppsCatalogsAndModulesOfTheUsersRole() throws Exception {
		as("clerk");
		// The ids are asked for in insertion order. clerk's role keeps only one app, and in its
		// base catalog only the users module.
		List<Application> apps = MenuController.authorizedApps(new LinkedHashSet<String>(Arrays.asList("sys", "biz")));
		assertEquals(1, apps.size());
		Catalog base = (Catalog) apps.get(0).getChild("base");
		assertEquals(1, base.getAllModules().size());
		assertEquals("users", base.getAllModules().get(0).getId());
		// the application of the controller keeps all its modules
		assertEquals(2, ((Catalog) ApplicationController.instance().get("sys").getChild("base")).getAllModules().size());
		as("admin");
		// admin sees both requested apps.
		assertEquals(2, MenuController.authorizedApps(new LinkedHashSet<String>(Arrays.asList("sys", "biz"))).size());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void homePageModulesLayoutAndIndexApps() throws Exception {
		as("admin");
		HomePageService home = AppContextHolder.getBean("homePageService", HomePageService.class);
		// Saving sys.base.users marks it flag "1" among the two modules of sys. After remove, its
		// flag is "0" again.
		home.saveModule(Collections.singletonList(map("appId", "sys", "moduleId", "sys.base.users")));
		List<? extends Map<String, Object>> modules = home.loadModules("sys");
		assertEquals(2, modules.size());
		assertEquals("sys.base.users", modules.get(0).get("moduleId"));
		assertEquals("用户管理", modules.get(0).get("title"));
		assertEquals("基础配置", modules.get(0).get("categoryId_text"));
		assertEquals("1", modules.get(0).get("flag"));
		assertEquals("0", modules.get(1).get("flag"));
		home.remove("sys", "sys.base.users");
		assertEquals("0", home.loadModules("sys").get(0).get("flag"));

		// find gives 0 before any page count is stored. Create then update leaves 3.
		assertEquals(0, (int) home.find("sys"));
		home.create(map("appId", "sys", "pageCount", 2));
		home.update(map("appId", "sys", "pageCount", 3));
		assertEquals(3, (int) home.find("sys"));

		// Index apps are grouped by domain. The configuration group holds two apps for admin but
		// one for clerk, so the role filter applies here too.
		List<Object> index = home.loadIndexApps();
		Map<String, Object> domain = (Map<String, Object>) index.get(0);
		assertEquals("configuration", domain.get("id"));
		assertEquals(2, ((List<?>) domain.get("children")).size());
		as("clerk");
		assertEquals(1, ((List<?>) ((Map<String, Object>) home.loadIndexApps().get(0)).get("children")).size());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void domainsAreRegisteredCheckedListedAndRemoved() throws Exception {
		TestServer.Client admin = SimpleServicesTest.logon("admin");
		// domainConfig with no op answers 401.
		assertEquals(401, admin.call("domainConfig").get("code"));
		Map<String, Object> biz = map("ID", "biz", "DomainName", "业务", "Status", "1");
		// the dictionary editor's tree shows the domain's folder of dictionaries once the domain is created
		DictionaryController.instance().get("dicConfig");
		assertEquals(200, admin.call("domainConfig", "op", "create", "schema", "SYS_DOMAIN", "body", biz).get("x-response-code"));
		assertEquals("业务", DictionaryController.instance().get("dicConfig").getText("biz"));
		// a domain's dictionary is written to that folder, listed under the domain and read under <domain>.<name>
		Map<String, Object> props = map("dicProps", Collections.emptyList(), "itemProps", Collections.emptyList());
		// Dictionary ids take the form domain.name, here biz.color. After two addItem calls,
		// itemSearch with an empty value lists both items.
		assertEquals(200, admin.call("dicConfig", "cmd", "addDic", "body", map("id", "biz.color", "alias", "颜色", "dicType", "XMLDictionary", "props", props)).get("code"));
		for (String[] item : new String[][] { { "1", "红" }, { "2", "绿" } }) {
			admin.call("dicConfig", "cmd", "addItem", "body", map("id", "biz.color", "key", item[0], "text", item[1], "props", Collections.emptyList()));
		}
		assertTrue(new File(TestServer.webapp(), "WEB-INF/config/dictionary/biz/color.xml").isFile());
		assertEquals("biz", DictionaryController.instance().get("dicConfig").getItem("biz.color").getProperty("domain"));
		assertEquals(2, ((List<?>) admin.call("dicConfig", "cmd", "itemSearch", "dicId", "biz.color", "value", "").get("body")).size());
		// a dictionary of the configuration domain is not taken from a domain's folder
		assertNull(Dictionaries.instance().getDic("color"));
		// A second create of biz gives 403, and an id containing a space gives 405.
		assertEquals(403, admin.call("domainConfig", "op", "create", "schema", "SYS_DOMAIN", "body", biz).get("code"));
		assertEquals(405, admin.call("domainConfig", "op", "create", "schema", "SYS_DOMAIN", "body", map("ID", "a b")).get("code"));
		Map<String, Object> res = admin.call("domainConfig", "op", "query", "schema", "SYS_DOMAIN");
		// A freshly registered domain is listed with actived "0".
		assertEquals("0", ((List<Map<String, Object>>) res.get("body")).get(0).get("actived"));
		assertTrue(DomainUtil.getAllDomains().containsKey("biz"));
		// remove names the domain both as pkey and as fieldValue. Afterwards the domain list is
		// empty and DomainUtil no longer knows biz.
		admin.call("domainConfig", "op", "remove", "schema", "SYS_DOMAIN", "pkey", "biz", "fieldValue", "biz");
		assertTrue(((List<?>) admin.call("domainConfig", "op", "query", "schema", "SYS_DOMAIN").get("body")).isEmpty());
		assertFalse(DomainUtil.getAllDomains().containsKey("biz"));
	}

	@Test
	public void applicationConfigUpdatesAnIndexApp() throws Exception {
		TestServer.Client admin = SimpleServicesTest.logon("admin");
		// The same map is reused: update changes only op and title of the index app home.
		Map<String, Object> app = map("op", "create", "target", "app", "id", "home", "title", "首页", "type", "index");
		assertEquals(200, admin.call("applicationConfig", "cmd", "saveApp", "body", app).get("x-response-code"));
		app.put("op", "update");
		app.put("title", "主页");
		Map<String, Object> res = admin.call("applicationConfig", "cmd", "saveApp", "body", app);
		// home is removed before the update's code is checked, so the app is gone even if that
		// assertion fails.
		assertEquals(200, admin.call("applicationConfig", "cmd", "remove", "body", map("target", "app", "id", "home")).get("x-response-code"));
		assertEquals(200, res.get("x-response-code"));
	}

	@Test
	public void ownDomainIsNotDisabled() throws Exception {
		TestServer.Client admin = SimpleServicesTest.logon("admin");
		Map<String, Object> own = map("ID", "configuration", "DomainName", "配置", "Status", "0");
		// Creating the node's own domain, configuration, with Status "0" gives 403, and the domain
		// stays registered.
		assertEquals(403, admin.call("domainConfig", "op", "create", "schema", "SYS_DOMAIN", "body", own).get("code"));
		assertTrue(DomainUtil.getAllDomains().containsKey("configuration"));
	}

	@Test
	public void watchersReloadRolesUnitsAndApplications() throws Exception {
		Path role = new File(TestServer.webapp(), "WEB-INF/config/role/clerk.xml").toPath();
		assertEquals("业务员", RoleController.instance().get("clerk").getRoleName());
		// The whole file is rewritten with only the role name replaced, then the reload command
		// makes the controller read it again.
		Files.write(role, new String(Files.readAllBytes(role), StandardCharsets.UTF_8).replace("业务员", "办事员")
				.getBytes(StandardCharsets.UTF_8));
		WatchHelper.send(WatchHelper.ROLE, "clerk", WatcherCommands.CMD_RELOAD);
		assertEquals("办事员", RoleController.instance().get("clerk").getRoleName());

		Path apps = new File(TestServer.webapp(), "WEB-INF/config/application/applications.xml").toPath();
		assertEquals("系统管理", ApplicationController.instance().get("sys").getName());
		Files.write(apps, new String(Files.readAllBytes(apps), StandardCharsets.UTF_8).replace("系统管理", "系统")
				.getBytes(StandardCharsets.UTF_8));
		// The application reload rereads applications.xml, so sys shows the edited name.
		WatchHelper.send(WatchHelper.APPLICATION, "sys", WatcherCommands.CMD_RELOAD);
		assertEquals("系统", ApplicationController.instance().get("sys").getName());

		assertEquals("总部", OrganController.instance().get("ORG1").getName());
		assertTrue(OrganController.instance().isLoaded("ORG1"));
		// For organs a reload only evicts ORG1: isLoaded turns false instead of the unit being
		// read again.
		WatchHelper.send(WatchHelper.ORGAN, "ORG1", WatcherCommands.CMD_RELOAD);
		assertFalse(OrganController.instance().isLoaded("ORG1"));
	}
}
