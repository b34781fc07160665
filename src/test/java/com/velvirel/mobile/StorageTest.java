/*
 * Sends storage commands through AppRule and checks both their string answers and, for properties,
 * what reaches disk. The areas covered are key/value app data, sqlite statements with JSON-bound
 * values and batch rollback, INI-style properties objects, INI parsing rules, and loading and
 * deleting files. Each test gets a fresh app from start().
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;

import com.velvirel.exts.MafbProperties;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private AppRule app;

	@Before
	public void start() {
		app = AppRule.start();
	}

	@Test
	public void appData() {
		// A key never written reads back as null, not as an empty string.
		assertNull(app.command("readAppData/token", ""));
		// The slash in "a/b" sits in the value, not the command path. The second write then
		// replaces it, so the read gives "c".
		assertEquals("true", app.command("writeAppData/token", "a/b"));
		assertEquals("true", app.command("writeAppData/token", "c"));
		assertEquals("c", app.command("readAppData/token", ""));
	}

	@Test
	public void sqliteWithoutValuesWithValuesAndBatch() throws Exception {
		// The SQL follows "sqlite_execSql/" in the path, and an empty value binds nothing. The
		// answer is JSON with a success flag.
		assertTrue(new JSONObject(app.command("sqlite_execSql/CREATE TABLE t (a TEXT, b TEXT)", "")).getBoolean("success"));
		// A flat JSON array binds one row, and the slash in "1/2" survives as data.
		assertTrue(new JSONObject(app.command("sqlite_execSql/INSERT INTO t VALUES (?, ?)", "[\"1/2\", \"x\"]")).getBoolean("success"));
		// An array of arrays runs the statement once per inner array: here two rows, giving three
		// in total.
		assertTrue(new JSONObject(app.command("sqlite_execSql/INSERT INTO t VALUES (?, ?)", "[[\"2\",\"y\"],[\"3\",\"z\"]]")).getBoolean("success"));
		JSONObject rows = new JSONObject(app.command("sqlite_query/SELECT a, b FROM t WHERE a <> ? ORDER BY a", "[\"2\"]"));
		// JSONArray.toString escapes "/" as "\/", hence "1\\/2". The filter a <> "2" leaves "1/2"
		// and "3" in that order.
		assertEquals("[{\"a\":\"1\\/2\",\"b\":\"x\"},{\"a\":\"3\",\"b\":\"z\"}]", rows.getJSONArray("data").toString());
		assertEquals(3, new JSONObject(app.command("sqlite_query/SELECT * FROM t", "")).getJSONArray("data").length());
		// a failing row rolls the whole batch back
		JSONObject failed = new JSONObject(app.command("sqlite_execSql/INSERT INTO t(a) VALUES (?)", "[[\"4\"],[\"5\",\"6\"]]"));
		// The second inner array gives two values for one placeholder, so the batch fails. The
		// count below staying at 3 shows "4" was not kept.
		assertFalse(failed.getBoolean("success"));
		assertEquals(3, new JSONObject(app.command("sqlite_query/SELECT * FROM t", "")).getJSONArray("data").length());
		// A query on an unknown table answers with success false instead of throwing.
		assertFalse(new JSONObject(app.command("sqlite_query/SELECT * FROM missing", "")).getBoolean("success"));
	}

	@Test
	public void propertiesObject() throws Exception {
		// The id segment is empty for create, and the value is the file path. The returned key is
		// "#" plus the md5 of "prop_" and that path.
		String key = app.command("PropertiesObject//create", "conf/app.ini");
		assertEquals("#" + Functions.md5("prop_conf/app.ini"), key);
		// After setProperty the path holds section then key, and the value is the property value.
		app.command("PropertiesObject/" + key + "/setProperty/net/host", "example.org");
		app.command("PropertiesObject/" + key + "/setProperty/net/port", "80");
		app.command("PropertiesObject/" + key + "/setProperty/ui/theme", "dark");
		assertEquals("true", app.command("PropertiesObject/" + key + "/save", ""));
		assertEquals("example.org", app.command("PropertiesObject/" + key + "/getProperty/net/host", ""));
		// A missing key answers "false" here, while a missing section gives null for getProperty
		// below.
		assertEquals("false", app.command("PropertiesObject/" + key + "/hasProperty/net/user", ""));
		assertNull(app.command("PropertiesObject/" + key + "/getProperty/none/host", ""));
		assertEquals("[\"net\",\"ui\"]", app.command("PropertiesObject/" + key + "/getSections", ""));
		assertEquals("[\"host\",\"port\"]", app.command("PropertiesObject/" + key + "/getSectionKeys/net", ""));

		// A separate MafbProperties reads the saved file, proving save wrote to the store path.
		MafbProperties read = MafbProperties.createMafbProperties(app.activity.getStorePath(), "conf/app.ini");
		assertEquals("80", read.get("net", "port"));
		assertEquals("dark", read.get("ui", "theme"));
	}

	@Test
	public void iniFileRules() throws Exception {
		File folder = new File(app.activity.getStorePath());
		FileWriter writer = new FileWriter(new File(folder, "given.ini"));
		// Lines starting with ";" or "#" are comments, "loose=1" comes before any section, "[ a ]"
		// is trimmed to "a", and "x = 1=2" splits only at the first "=".
		writer.write("; comment\nloose=1\n[ a ]\nx = 1=2\n\n# note\n[b]\n");
		writer.close();
		MafbProperties properties = MafbProperties.createMafbProperties(folder.getPath(), "given.ini");
		assertEquals("1=2", properties.get("a", "x"));
		// The loose line before any section adds no section name.
		assertEquals("[a, b]", properties.sectionNames().toString());
		assertTrue(properties.optionNames("b").isEmpty());
		// An unknown section gives an empty set, not null.
		assertTrue(properties.optionNames("c").isEmpty());
	}

	@Test
	public void loadJsonAndDeleteFile() throws Exception {
		// loadJSON puts the file text into data unquoted, so HTML yields invalid JSON, hence
		// startsWith instead of parsing.
		assertTrue(app.command("loadJSON", "index.html").startsWith("{\"success\":true,\"data\":<!DOCTYPE html>"));
		assertFalse(new JSONObject(app.command("loadJSON", "none.json")).getBoolean("success"));
		File file = new File(app.activity.getStorePath(), "old.txt");
		assertTrue(file.createNewFile());
		// deleteFile answers "true" when it removed the file and "false" once nothing is there.
		assertEquals("true", app.command("deleteFile", file.getPath()));
		assertFalse(file.exists());
		assertEquals("false", app.command("deleteFile", file.getPath()));
	}
}
