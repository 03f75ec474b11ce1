/*
 * Runs SalesforceHelper connections and the SF classes against a SalesforceStub that is started
 * once for the class. The stub is seeded with two Accounts and two Contacts under Acme. A shared
 * SOAP connection serves most tests; others open their own, with a wrong password or in bulk mode.
 * Pipe output is compared byte for byte with rows(), which rebuilds the native-ordered layout.
 * Datetimes are compared in the JVM's local zone through local(). The tests also cover API-call
 * accounting, metadata text, row inserts, custom-object create and drop, bulk writes and the trace
 * file.
 */
package com.ralnoro.access.salesforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sforce.soap.partner.sobject.SObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.salesforce.SalesforceStub;

/** The library's jobs, as its native caller runs them, against the stand-in org. */
public class SalesforceTest {
	private static SalesforceStub stub;
	private static SFConnection conn;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		stub = new SalesforceStub();
		// insert returns the new record's id, which the Contacts use as their AccountId.
		String acme = stub.insert("Account", "Name", "Acme", "AnnualRevenue", "1500.5", "OwnerId", stub.userId,
				"CreatedDate", "2024-01-15T10:30:00.000Z");
		stub.insert("Account", "Name", "Globex", "AnnualRevenue", "2", "OwnerId", stub.userId,
				"CreatedDate", "2024-03-01T00:00:00.000Z");
		stub.insert("Contact", "LastName", "Lee", "AccountId", acme, "CreatedDate", "2024-02-01T08:00:00.000Z");
		stub.insert("Contact", "LastName", "Kim", "AccountId", acme, "CreatedDate", "2024-02-02T09:15:30.250Z");
		// The shared connection is opened only after seeding.
		conn = connect(stub.url(), SalesforceStub.PASSWORD, false);
	}

	@AfterClass
	public static void stop() {
		stub.stop();
	}

	static SFConnection connect(String endpoint, String password, boolean bulk) throws SFException {
		// Every test uses these fixed options; only the endpoint, password and bulk flag vary.
		return new SalesforceHelper().getConnection(SalesforceStub.USER, password, endpoint, false, null, null, null,
				null, null, null, false, false, bulk, 5000, 0);
	}

	@Test
	public void connectReadsLimits() throws Exception {
		SFConnection c = connect(stub.url(), SalesforceStub.PASSWORD, false);
		assertEquals("46.0.0", c.getServerVersion());
		assertEquals(SalesforceStub.LIMIT, c.getAPILimit());
		// The connection's used count must agree with the calls the stub has counted so far,
		// including calls made by earlier tests in the class.
		assertEquals(stub.calls, c.getAPIUsed());
	}

	@Test
	public void failedLoginAndEndpoints() {
		try {
			connect(stub.url() + "/", "wrong", false); // a trailing slash still reaches the org
			fail();
		} catch (SFException e) {
			// The login fault's code INVALID_LOGIN must appear in the SFException message.
			assertTrue(e.getMessage(), e.getMessage().contains("INVALID_LOGIN"));
		}
		String full = stub.url() + "/services/Soap/u/46.0";
		// A full SOAP path, given in the options text as a key and value separated by a tab, is
		// kept unchanged.
		assertEquals(full, new SFOptions("authEndpoint\t" + full + "\n").authEndpoint);
	}

	@Test
	public void listTables() throws Exception {
		// Only Account matches A.*; each match is one line of two tab-separated fields.
		assertEquals("Account\tAccount\n", conn.getTableListAsString("A.*"));
	}

	@Test
	public void tableExists() {
		assertTrue(conn.tableExists("Account"));
		assertFalse(conn.tableExists("Opportunity"));
	}

	@Test
	public void describeTable() throws Exception {
		// Each line holds ten tab-separated fields; the positions here are the ones columns()
		// picks in the other tests.
		assertEquals("Name\tName\tstring\txsd:string\tfalse\t765\t255\t0\t0\tfalse\n"
				+ "AnnualRevenue\tAnnualRevenue\tcurrency\txsd:double\ttrue\t0\t0\t18\t2\tfalse\n", conn.describeTable("Account"));
	}

	@Test
	public void prepareQueryWithParentFieldAndSubquery() throws Exception {
		String meta = conn.prepareQuery("SELECT Name, Owner.Name, (SELECT LastName, CreatedDate FROM Contacts), AnnualRevenue "
				+ "FROM Account WHERE Name = 'Acme'");
		// Fields 0, 2 and 6 of each line are compared. The parent field Owner.Name is listed as
		// Name. The subquery's two columns sit in select order, before AnnualRevenue.
		assertEquals("Name:string:255 Name:string:121 LastName:string:80 CreatedDate:datetime:0 AnnualRevenue:currency:0 ",
				columns(meta, 0, 2, 6));
	}

	@Test
	public void soapQueryToPipe() throws Exception {
		stub.pageSize = 1; // Globex comes through queryMore
		// Counts are taken before the query, so the check afterwards covers only the calls made by
		// this query and its queryMore.
		int used = conn.getAPIUsed(), calls = stub.calls;
		SFResultSet rs = conn.getStatement().executeQuery(
				"SELECT Name, AnnualRevenue, CreatedDate, Owner.Name, (SELECT LastName, CreatedDate FROM Contacts) FROM Account");
		File pipe = tmp.newFile();
		// The type letters cover the parent fields followed by the two Contact fields; each child
		// row becomes one pipe row.
		rs.fetchAll("sdssss", rs.openPipe(pipe.getPath()));
		// The page size is restored before the assertions, so a failure cannot leave later tests
		// paging by one.
		stub.pageSize = 2000;
		assertEquals(stub.calls - calls, conn.getAPIUsed() - used);
		String acme = local("2024-01-15T10:30:00.000Z");
		// Acme's values repeat on each of its two Contact rows. Globex has no Contacts, so its
		// last two cells are null, written as length -1.
		assertArrayEquals(rows("sdssss", "Acme", 1500.5, acme, "Ada Admin", "Lee", local("2024-02-01T08:00:00.000Z"),
				"Acme", 1500.5, acme, "Ada Admin", "Kim", local("2024-02-02T09:15:30.250Z"),
				"Globex", 2.0, local("2024-03-01T00:00:00.000Z"), "Ada Admin", null, null), Files.readAllBytes(pipe.toPath()));
	}

	@Test
	public void emptySoapResultClosesPipe() throws Exception {
		SFResultSet rs = conn.getStatement().executeQuery("SELECT Name FROM Account WHERE Name = 'Nobody'");
		BufferedOutputStream pipe = rs.openPipe(tmp.newFile().getPath());
		rs.fetchAll("s", pipe);
		// The byte is only buffered; the flush fails because fetchAll closed the pipe for the
		// empty result.
		pipe.write(0);
		try {
			pipe.flush();
			fail("pipe left open");
		} catch (IOException expected) {
		}
	}

	@Test
	public void bulkQueryToPipe() throws Exception {
		// a refresh of 0 falls back to the default polling
		SFResultSet rs = connect(stub.url(), SalesforceStub.PASSWORD, true).getStatement()
				.executeQuery("SELECT Name, AnnualRevenue FROM Account");
		File pipe = tmp.newFile();
		rs.fetchAll("sd", rs.openPipe(pipe.getPath()));
		assertArrayEquals(rows("sd", "Acme", 1500.5, "Globex", 2.0), Files.readAllBytes(pipe.toPath()));
	}

	@Test
	public void insertRows() throws Exception {
		// Two empty Contact objects come back. The status string has one letter per row, in row
		// order, so the row without LastName gives the second letter.
		SObject[] rows = conn.getResultSetArray("Contact", 2);
		rows[0].setField("LastName", "Park");
		rows[1].setField("Birthdate", "1990-04-01"); // lacks the LastName that Contact requires
		assertEquals("se", conn.insertRows(rows));
		// Only the row with a LastName was saved.
		assertEquals(1, conn.getStatement().executeQuery("SELECT LastName FROM Contact WHERE LastName = 'Park'").getNumRows());
	}

	@Test
	public void createAndDropTable() throws Exception {
		SFMetadata md = new SFMetadata(conn);
		md.addSFColumnMetadata("Title", "text", true, false, 40, 0, 0);
		md.addSFColumnMetadata("Amount__c", "number", true, false, 0, 10, 2);
		md.addSFColumnMetadata("Site__latitude", "number", true, false, 0, 0, 5);
		md.addSFColumnMetadata("Site__longitude", "number", true, false, 0, 0, 5);
		// createTable adds the __c suffix to the object name and to the custom fields, and turns
		// the latitude and longitude pair into Site__Latitude__s and Site__Longitude__s.
		conn.createTable("Shop", md);
		assertEquals("Title__c:40:0 Amount__c:0:10 Site__Latitude__s:0:18 Site__Longitude__s:0:18 ", columns(conn.describeTable("Shop__c"), 0, 6, 7));
		// the compound location column is left out, and the scan goes on past it
		stub.insert("Shop__c", "Title__c", "Kiosk", "Site__Latitude__s", "1.5", "Site__Longitude__s", "2.5", "Amount__c", "3");
		// The query names Site__c, but the result keeps only Title__c and Amount__c.
		SFResultSet rs = conn.getStatement().executeQuery("SELECT Title__c, Site__c, Amount__c FROM Shop__c");
		assertEquals(1, rs.getNumRows());
		assertEquals("Title__c Amount__c ", columns(rs.getMetadata().toString(), 0));
		// dropTable takes the name without __c, as createTable does.
		conn.dropTable("Shop");
		assertFalse(conn.tableExists("Shop__c"));
	}

	@Test
	public void bulkInsert() throws Exception {
		SFBulkWriter w = conn.getBulkWriter("Contact");
		w.writeBulkHeader(new String[] { "LastName", "Birthdate", "CreatedDate" });
		GregorianCalendar at = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
		// clear() zeroes the milliseconds, so the value is exactly 15:30:00 in New York, which is
		// 19:30 UTC in May (UTC−4).
		at.clear();
		at.set(2024, Calendar.MAY, 6, 15, 30, 0);
		// The embedded double quotes must survive the bulk file, since the later query matches the
		// stored name with them.
		w.writeString("Quinn \"Q\"");
		// The date is built in the default zone and comes back as the same calendar date,
		// 1990-04-01.
		w.writeDate(new GregorianCalendar(1990, Calendar.APRIL, 1).getTime());
		w.writeTimestamp(at);
		w.newRecord();
		// The temporary file is closed before insertRows sends it.
		w.closeTempFile();
		assertEquals("Salesforce bulkload job successfully completed.\nNumber of records inserted: 1\n", w.insertRows());
		SObject r = conn.getPartnerConnection().query("SELECT Birthdate, CreatedDate FROM Contact WHERE LastName = 'Quinn \"Q\"'")
				.getRecords()[0];
		assertEquals("1990-04-01", r.getField("Birthdate"));
		assertEquals("2024-05-06T19:30:00.000Z", r.getField("CreatedDate"));
	}

	@Test
	public void trace() throws Exception {
		File log = tmp.newFile();
		// traceFile is static, so it is set back to zz_JavaDebug.txt right after tracing to keep
		// later traces out of this temporary file.
		SFTrace.traceFile = log.getPath();
		SFTrace.trace("connected");
		SFTrace.traceFile = "zz_JavaDebug.txt";
		String line = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// A line holds a time with milliseconds, the calling class and method, a line number and
		// the message.
		assertTrue(line, line.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} SalesforceTest\\.trace:\\d+: connected\\s+"));
	}

	/** The chosen tab-separated fields of each line, joined by ':', lines ending in ' '. */
	private static String columns(String text, int... fields) {
		// For the line "a\tb\tc" and fields 0 and 2 this appends "a:c ".
		StringBuilder s = new StringBuilder();
		for (String line : text.split("\n")) {
			String[] f = line.split("\t");
			for (int i = 0; i < fields.length; i++) {
				s.append(f[fields[i]]).append(i < fields.length - 1 ? ":" : " ");
			}
		}
		return s.toString();
	}

	/** A UTC instant as the pipe carries it: local time with milliseconds. */
	private static String local(String utc) {
		// The pipe carries datetimes in the JVM's default zone, so the expected text is derived
		// here instead of fixed.
		return Instant.parse(utc).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
	}

	/** Rows in the pipe layout: per type letter an 8-byte double or a 4-byte length and UTF-8, then 0xFF. */
	private static byte[] rows(String types, Object... cells) {
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.nativeOrder());
		for (int i = 0; i < cells.length; i++) {
			// Letters repeat for each row, and cell i uses letter i mod types.length(); with "sd",
			// cell 2 is again a string.
			if (types.charAt(i % types.length()) == 'd') {
				// A null double is the all-ones bit pattern -1L.
				b.putLong(cells[i] == null ? -1L : Double.doubleToLongBits((Double) cells[i]));
			} else if (cells[i] == null) {
				// A null string is length -1 with no bytes after it.
				b.putInt(-1);
			} else {
				byte[] s = ((String) cells[i]).getBytes(StandardCharsets.UTF_8);
				b.putInt(s.length).put(s);
			}
			// 0xFF follows the last cell of each row.
			if (i % types.length() == types.length() - 1) {
				b.put((byte) 0xFF);
			}
		}
		return Arrays.copyOf(b.array(), b.position());
	}
}
