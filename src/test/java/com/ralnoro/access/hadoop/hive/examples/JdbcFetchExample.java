package com.ralnoro.access.hadoop.hive.examples;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

import com.ralnoro.access.hadoop.hive.JdbcHelper;

/**
 * Plays the native client of JdbcHelper: connects (an in-memory H2 database stands in for
 * HiveServer2), creates a tiny table, queries it, fetches the rows into a pipe file in the stream
 * layout and prints the bytes read back, then the rows decoded from them.
 */
public class JdbcFetchExample {
	public static void main(String[] args) throws Exception {
		JdbcHelper helper = new JdbcHelper(0xFFFFFE0000000000L);
		Connection conn = helper.getConnection("jdbc:h2:mem:example", "sa", "", "org.h2.Driver", 10);
		conn.createStatement().execute("create table people(name varchar(20), amount double)");
		PreparedStatement ins = conn.prepareStatement("insert into people values(?, ?)");
		for (Object[] row : new Object[][] { { "alice", 2.5 }, { "bob", null } }) {
			ins.setObject(1, row[0]);
			ins.setObject(2, row[1], Types.DOUBLE);
			ins.executeUpdate();
		}
		ResultSet rs = conn.createStatement().executeQuery("select name, amount from people order by name");
		System.out.println("columns: " + Arrays.toString(JdbcHelper.getColumnNames(rs.getMetaData()))
				+ " types: " + Arrays.toString(JdbcHelper.getColumnTypes(rs.getMetaData())));
		File pipe = File.createTempFile("pipe", ".bin");
		pipe.deleteOnExit();
		helper.fetchAll(rs, "sd", 100, helper.openPipe(pipe.getPath()));
		conn.close();

		byte[] bytes = Files.readAllBytes(pipe.toPath());
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x ", b));
		System.out.println(bytes.length + " bytes: " + hex.toString().trim());
		ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
		while (bb.hasRemaining()) {
			int len = bb.getInt();
			byte[] name = new byte[Math.max(len, 0)];
			bb.get(name);
			long bits = bb.getLong();
			bb.get(); // row end, 0xFF
			System.out.println("row: " + (len < 0 ? null : new String(name, "UTF-8")) + ", "
					+ (bits == -1L ? null : Double.longBitsToDouble(bits)));
		}
	}
}
