package com.ralnoro.access.salesforce.examples;

import com.ralnoro.access.salesforce.SFConnection;
import com.ralnoro.access.salesforce.SFResultSet;
import com.ralnoro.access.salesforce.SalesforceHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.salesforce.SalesforceStub;

/**
 * Plays the native client of the Salesforce access library against the stand-in org: connect,
 * list the tables, describe one, run a query into a pipe file and print the rows read back.
 */
public class NativeClient {

	public static void main(String[] args) throws Exception {
		SalesforceStub org = new SalesforceStub();
		try {
			String acme = org.insert("Account", "Name", "Acme", "AnnualRevenue", "1500.5", "OwnerId", org.userId);
			org.insert("Account", "Name", "Globex", "AnnualRevenue", "2", "OwnerId", org.userId);
			org.insert("Contact", "LastName", "Lee", "AccountId", acme);
			org.insert("Contact", "LastName", "Kim", "AccountId", acme);

			SFConnection conn = new SalesforceHelper().getConnection(SalesforceStub.USER, SalesforceStub.PASSWORD,
					org.url(), false, null, null, null, null, null, null, false, false, false, 0, 0);
			System.out.println("Connected to " + org.url() + ", API " + conn.getServerVersion() + ", calls used "
					+ conn.getAPIUsed() + " of " + conn.getAPILimit());
			System.out.print("Tables:\n" + conn.getTableListAsString(null));
			System.out.print("Account:\n" + conn.describeTable("Account"));

			String query = "SELECT Name, AnnualRevenue, Owner.Name, (SELECT LastName FROM Contacts) FROM Account";
			System.out.print(query + "\n" + conn.prepareQuery(query));
			File pipe = File.createTempFile("sforce", ".pipe");
			SFResultSet rs = conn.getStatement().executeQuery(query);
			rs.fetchAll("sdss", rs.openPipe(pipe.getPath()));
			System.out.println("Rows read back from " + pipe + ":");
			print(Files.readAllBytes(pipe.toPath()), "sdss");
			pipe.delete();
		} finally {
			org.stop();
		}
	}

	/** Decodes the pipe layout: per type letter a double ('d') or a length and UTF-8 text, then 0xFF. */
	private static void print(byte[] data, String types) {
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		while (b.hasRemaining()) {
			StringBuilder row = new StringBuilder();
			for (char t : types.toCharArray()) {
				if (t == 'd') {
					long bits = b.getLong();
					row.append(bits == -1L ? "." : String.valueOf(Double.longBitsToDouble(bits)));
				} else {
					int n = b.getInt();
					byte[] text = new byte[Math.max(n, 0)];
					b.get(text);
					row.append(n < 0 ? "." : new String(text, StandardCharsets.UTF_8));
				}
				row.append('\t');
			}
			b.get(); // 0xFF ends the row
			System.out.println(row.toString().trim());
		}
	}
}
