/*
 * Exercises JdbcHelper and PipeInfo against an H2 table t, recreated before each test with the
 * rows ('ab', 1.5) and ('c', null). Rows are fetched into a temporary file or a FIFO in one of two
 * forms. The stream form of fetchAll takes column type letters and a stream; the block form takes
 * a PipeInfo. The written bytes are compared with ones built by bytes(). Other tests cover the
 * connection variants and their timeout, metadata arrays, cancelling and renewing reads, a test
 * hook, a reader that closes early, and a helper that refuses to build a cache.
 */
package com.ralnoro.access.hadoop.hive;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JdbcHelper and PipeInfo against an in-memory H2 database, which stands in for HiveServer2. */
public class JdbcHelperTest {
	static final String DRIVER = "org.h2.Driver";
	/**
	 * Passed to the helper's constructor, and expected in the block layout where the null double
	 * sits.
	 */
	static final long MACMISS = 0xFFFFFE0000000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit 4 makes a new instance for each test, so each test gets a fresh helper and a cancel in
	 * one test does not reach the others.
	 */
	final JdbcHelper helper = new JdbcHelper(MACMISS);
	Connection conn;
	File pipe;

	@Before
	public void setUp() throws Exception {
		// An H2 mem database is discarded when its last connection closes, so the close in
		// tearDown lets the next setUp create table t again.
		conn = helper.getConnection("jdbc:h2:mem:t", "sa", "", DRIVER, 5);
		conn.createStatement().execute("create table t(s varchar(10), d double)");
		PreparedStatement ins = conn.prepareStatement("insert into t values(?, ?)");
		for (Object[] row : new Object[][] { { "ab", 1.5 }, { "c", null } }) {
			ins.setObject(1, row[0]);
			// Giving Types.DOUBLE lets the null in the second row be bound with a column type.
			ins.setObject(2, row[1], Types.DOUBLE);
			ins.executeUpdate();
		}
		pipe = tmp.newFile("pipe");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	ResultSet query() throws Exception {
		// Ordering by s fixes 'ab' before 'c' in every expected byte array.
		return conn.createStatement().executeQuery("select s, d from t order by s");
	}

	/** Integer: 4 bytes, Long/Double: 8 bytes, in native order; String: its UTF-8 bytes; Byte: itself. */
	static byte[] bytes(Object... parts) {
		// Any call that needs more than 256 bytes throws BufferOverflowException.
		ByteBuffer bb = ByteBuffer.allocate(256).order(ByteOrder.nativeOrder());
		for (Object p : parts) {
			if (p instanceof Integer) bb.putInt((Integer) p);
			else if (p instanceof Long) bb.putLong((Long) p);
			else if (p instanceof Double) bb.putDouble((Double) p);
			else if (p instanceof Byte) bb.put((Byte) p);
			else bb.put(((String) p).getBytes(StandardCharsets.UTF_8));
		}
		// Only the written prefix is kept.
		return Arrays.copyOf(bb.array(), bb.position());
	}

	byte[] pipeBytes() throws Exception {
		return Files.readAllBytes(pipe.toPath());
	}

	PipeInfo pipeInfo(int dataArraySize) throws Exception {
		// Builds a one-entry cache; the "sd" passed next matches the table's string and double
		// columns, and dataArraySize is the only value the tests vary.
		PipeInfo[] cache = helper.createPipeObjCache(1, dataArraySize, 0, 0, 1);
		helper.setPipeInfo_various(cache, 0, 0, 0, "sd", "", 2, 32767);
		helper.setPipeInfo_ByteLength(cache, 0, 12);
		return cache[0];
	}

	@Test
	public void connectsByEachFormAndLeavesNoThread() throws Exception {
		String url = "jdbc:h2:mem:c";
		// Each overload connects to its own database name, c1 to c5.
		Connection[] cs = { helper.getConnection(url + 1, "sa", "", DRIVER),
				helper.getConnection(url + 2, "sa", "", DRIVER, 3),
				helper.getConnection(url + 3, "sa", "", "user=bob;password=x", DRIVER),
				helper.getConnection(url + 4, "sa", "", "user=bob", DRIVER, 3),
				helper.getConnection(url + 5, "sa", "", null, DRIVER, "", null, 3) };
		// The third connection reports BOB although sa is passed, so the user in the properties
		// string wins; H2 reports user names in upper case.
		assertEquals("BOB", cs[2].getMetaData().getUserName());
		for (Connection c : cs)
			c.close();
		// Waits up to about 2 seconds (100 × 20 ms) for non-daemon threads named pool- to end
		// before asserting that none remain.
		for (int i = 0; i < 100 && connectThreads() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, connectThreads());
	}

	static long connectThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !t.isDaemon() && t.getName().startsWith("pool-")).count();
	}

	/** Connects as H2 does, but only after 1.5 seconds. */
	public static class SlowDriver extends org.h2.Driver {
		/**
		 * Set by whichever thread calls connect and polled by the test thread, hence volatile.
		 */
		static volatile Connection made;

		@Override
		public Connection connect(String url, Properties info) throws java.sql.SQLException {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				throw new java.sql.SQLException(e);
			}
			return made = super.connect(url, info);
		}
	}

	@Test
	public void connectionArrivingAfterTheTimeoutIsClosed() throws Exception {
		try {
			// The 1-second timeout is shorter than the driver's 1.5-second sleep, so getConnection
			// must throw TimeoutException.
			helper.getConnection("jdbc:h2:mem:late", "sa", "", SlowDriver.class.getName(), 1);
			fail();
		} catch (TimeoutException expected) {
		}
		// The late connection still arrives; the loop waits up to about 2 seconds for it to exist
		// and be closed.
		for (int i = 0; i < 100 && (SlowDriver.made == null || !SlowDriver.made.isClosed()); i++)
			Thread.sleep(20);
		assertTrue(SlowDriver.made.isClosed());
	}

	@Test(expected = ClassNotFoundException.class)
	public void shortUrlWithoutDriverClassFallsBackToHiveDriver() throws Exception {
		// With this short URL and an empty driver class, the helper loads a driver class that is
		// not on the test classpath.
		helper.getConnection("jdbc:h2", "sa", "", "");
	}

	@Test
	public void metadataArraysAndTypeProbe() throws Exception {
		ResultSetMetaData md = query().getMetaData();
		assertArrayEquals(new String[] { "S", "D" }, JdbcHelper.getColumnNames(md));
		assertArrayEquals(new int[] { Types.VARCHAR, Types.DOUBLE }, JdbcHelper.getColumnTypes(md));
		// H2 reports precision 53 and display size 24 for DOUBLE; the varchar gives its declared
		// 10 for both.
		assertArrayEquals(new int[] { 10, 53 }, JdbcHelper.getPrecisions(md));
		assertArrayEquals(new int[] { 0, 0 }, JdbcHelper.getScales(md));
		assertArrayEquals(new int[] { 10, 24 }, JdbcHelper.getColumnDisplaySizes(md));
		assertArrayEquals(new boolean[] { false, false }, JdbcHelper.getIsCurrencies(md));
		assertArrayEquals(new boolean[] { true, true }, JdbcHelper.getIsNullable(md));
		assertTrue(JdbcHelper.supportsType(conn, "TIMESTAMP"));
		assertFalse(JdbcHelper.supportsType(conn, "NO_SUCH_TYPE"));
	}

	@Test
	public void fetchesTheStreamLayout() throws Exception {
		helper.fetchAll(query(), "sd", 10, helper.openPipe(pipe.getPath()));
		// Each stream row is written field by field and ended by 0xFF. For 'ab' that is length 2,
		// its bytes, then 1.5 as 8 bytes. For 'c' it is length 1, its byte, then -1L for the null
		// double. The total is 15 + 14 = 29 bytes.
		assertArrayEquals(bytes(2, "ab", 1.5, (byte) -1, 1, "c", -1L, (byte) -1), pipeBytes());
	}

	@Test
	public void fetchesTheBlockLayoutWithARowAcrossBlocks() throws Exception {
		// 20 payload bytes per block: the second row's double goes into a second block.
		PipeInfo p = pipeInfo(36);
		p.openPipe(pipe.getPath(), 8192);
		helper.fetchAll(p, query(), 10);
		// The first int of each block is its payload length. The first block holds 4+2+8+4+1 = 19
		// bytes for 'ab', 1.5 and 'c'. The second holds 8, the null double written as MACMISS.
		assertArrayEquals(bytes(19, 1, 0, 16, 2, "ab", 1.5, 1, "c", 8, 1, 0, 16, MACMISS), pipeBytes());
	}

	@Test
	public void cancelReachesTheFetchLoops() throws Exception {
		PipeInfo p = pipeInfo(64);
		// Cancelling on the helper stops both fetch forms, so neither writes a byte.
		helper.cancelReads();
		p.openPipe(pipe.getPath(), 64);
		helper.fetchAll(p, query(), 10);
		assertEquals(0, pipeBytes().length);
		helper.fetchAll(query(), "sd", 10, helper.openPipe(pipe.getPath()));
		assertEquals(0, pipeBytes().length);
		helper.renewReads();
		// After renewReads, cancelling on the PipeInfo alone also stops the block fetch.
		p.cancelReads();
		p.openPipe(pipe.getPath(), 64);
		helper.fetchAll(p, query(), 10);
		assertEquals(0, pipeBytes().length);
		p.renewReads();
		p.openPipe(pipe.getPath(), 64);
		helper.fetchAll(p, query(), 10);
		// With 64 bytes both rows fit one block: a 16-byte header plus 27 payload bytes (19 for
		// the first row, 8 for the second).
		assertEquals(16 + 27, pipeBytes().length);
	}

	@Test
	public void testCaseReachesTheFetch() throws Exception {
		// With PipeInfo.TEST2 the fetch throws a RuntimeException, but only after writing the same
		// 43 bytes as a full fetch.
		PipeInfo p = new PipeInfo(64, 0, 0, 0, PipeInfo.TEST2);
		p.colTypes = "sd";
		p.openPipe(pipe.getPath(), 64);
		try {
			helper.fetchAll(p, query(), 10);
			fail();
		} catch (RuntimeException e) {
			assertEquals(16 + 27, pipeBytes().length);
		}
	}

	/** A FIFO whose reader takes 4 KB and closes its end, as a native client that stops early. */
	Thread earlyClosingReader(File fifo) throws Exception {
		// The FIFO is made with the mkfifo command, so this test needs a system that provides it.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		Thread reader = new Thread(() -> {
			try (java.io.FileInputStream in = new java.io.FileInputStream(fifo)) {
				// Reads at most one 4 KB buffer and then closes its end, so later writes have no
				// reader.
				in.read(new byte[4096]);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		reader.start();
		return reader;
	}

	@Test
	public void readerClosingEarlyEndsEachFetchQuietly() throws Exception {
		PreparedStatement many = conn.prepareStatement(
				"select cast(x as varchar) s, cast(x as double) d from system_range(1, ?)");
		// 200000 rows are far more than 4 KB, so both fetches run into the closed end.
		many.setInt(1, 200000);
		File fifo = new File(tmp.getRoot(), "stream");
		Thread reader = earlyClosingReader(fifo);
		// No exception may escape; fetchAll must return after the reader has gone, and join then
		// waits for the reader thread.
		helper.fetchAll(many.executeQuery(), "sd", 10, helper.openPipe(fifo.getPath()));
		reader.join();
		fifo = new File(tmp.getRoot(), "blocks");
		reader = earlyClosingReader(fifo);
		PipeInfo p = pipeInfo(64);
		p.openPipe(fifo.getPath(), 8192);
		helper.fetchAll(p, many.executeQuery(), 10);
		reader.join();
	}

	@Test
	public void wrongMissingValueIsRefused() throws Exception {
		try {
			// A helper built without a value refuses to build the cache.
			new JdbcHelper().createPipeObjCache(1, 64, 0, 0, 0);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("MACMISSING check failed"));
		}
	}
}
