// Stand-in for a Salesforce org, for tests and examples only: a local HTTP server on 127.0.0.1
// answering the calls the access library makes (SOAP partner API 46.0: login, describeGlobal,
// getUserInfo with its LimitInfoHeader, describeSObject(s), query, queryAll, queryMore, create;
// Metadata API: createMetadata, updateMetadata, deleteMetadata; Bulk API 1.0: jobs, CSV batches,
// batch info, results). It holds objects (fields and rows) in memory and answers queries from
// them with a small SOQL subset: SELECT fields, parent fields (Owner.Name) and one level of child
// subqueries FROM one object, WHERE field = / != value joined by AND, LIMIT n.
package stubs.salesforce;

import com.sforce.async.CSVReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SalesforceStub {
	/**
	 * Login here succeeds only for this one pair, not for other rows inserted into User, whereas
	 * in a real org each active user logs in with their own credentials.
	 */
	public static final String USER = "user@example.com", PASSWORD = "secret";
	public static final int LIMIT = 15000;
	static final String PARTNER = "urn:partner.soap.sforce.com", DATALOAD = "http://www.force.com/2009/06/asyncapi/dataload";
	static final String ORG = "00D000000000001AAA";

	// Elements of each answer in schema order: "name" (default false), "name=default",
	// "name?" (only when given), "name*" (given as ready XML).
	static final String LOGIN = "metadataServerUrl passwordExpired sandbox serverUrl sessionId userId";
	static final String USER_INFO = "accessibilityMode chatterExternal currencySymbol=$ orgAttachmentFileSizeLimit=5242880 "
			+ "orgDefaultCurrencyIsoCode=USD orgDefaultCurrencyLocale=en_US orgDisallowHtmlAttachments orgHasPersonAccounts "
			+ "organizationId organizationMultiCurrency organizationName=Stub profileId roleId= sessionSecondsValid=7200 "
			+ "userDefaultCurrencyIsoCode=USD userEmail userFullName userId userLanguage=en_US userLocale=en_US userName "
			+ "userTimeZone=UTC userType=Standard userUiSkin=Theme3";
	static final String GLOBAL_OBJECT = "activateable createable=true custom customSetting deletable=true deprecatedAndHidden "
			+ "feedEnabled hasSubtypes idEnabled=true isSubtype keyPrefix label labelPlural layoutable=true mergeable "
			+ "mruEnabled name queryable=true replicateable retrieveable=true searchable=true triggerable undeletable "
			+ "updateable=true";
	static final String OBJECT = "activateable compactLayoutable createable=true custom customSetting deletable=true "
			+ "deprecatedAndHidden feedEnabled fields* hasSubtypes idEnabled=true isSubtype keyPrefix label labelPlural "
			+ "layoutable=true mergeable mruEnabled name networkScopeFieldName= queryable=true replicateable "
			+ "retrieveable=true searchable=true undeletable updateable=true urlDetail= urlEdit= urlNew=";
	static final String FIELD = "aggregatable aiPredictionField autoNumber byteLength calculated caseSensitive "
			+ "createable=true custom defaultedOnCreate deprecatedAndHidden digits=0 filterable=true groupable idLookup "
			+ "label length name nameField nillable permissionable polymorphicForeignKey precision queryByDistance "
			+ "referenceTo? relationshipName? restrictedPicklist scale searchPrefilterable soapType type unique "
			+ "updateable=true";
	static final Map<String, String> SOAP_TYPES = pairs("id tns:ID reference tns:ID double xsd:double currency xsd:double "
			+ "int xsd:int boolean xsd:boolean date xsd:date datetime xsd:dateTime time xsd:time location tns:location");
	static final Map<String, String> METADATA_TYPES = pairs("Text string TextArea textarea LongTextArea textarea "
			+ "Number double Date date Time time DateTime datetime Location location Checkbox boolean");

	/** An object: its describe values, fields by name and rows (field name to text). */
	static class Obj {
		final Map<String, Object> desc = new HashMap<>();
		final Map<String, Map<String, Object>> fields = new LinkedHashMap<>();
		final List<Map<String, String>> rows = new ArrayList<>();
	}

	/** A parsed query: from (object or child relationship), rel (a parent field group), columns. */
	static class Q {
		String from, rel, where;
		int limit = Integer.MAX_VALUE;
		final List<Object> cols = new ArrayList<>();
		final List<String> paths = new ArrayList<>();
	}

	static class Job {
		String id, operation, object, state = "Open";
		final Map<String, String[]> batches = new LinkedHashMap<>(); // id: state, message, processed, failed, result
	}

	static class Fault extends RuntimeException {
		final String code;
		Fault(String code, String message) { super(message); this.code = code; }
	}

	private final HttpServer server;
	private final Map<String, Obj> objects = new LinkedHashMap<>();
	private final Map<String, Job> jobs = new HashMap<>();
	private final Map<String, Object[]> cursors = new HashMap<>();
	private final Set<String> sessions = new HashSet<>();
	private int ids;
	/** API calls received (all but login), reported as current use in the LimitInfoHeader. */
	public int calls;
	/** Records per query answer; the rest come through queryMore. */
	public int pageSize = 2000;
	public final String userId;

	public SalesforceStub() throws IOException {
		object("Profile", "00e", "!Name:string:255");
		object("User", "005", "!Name:string:121", "!Username:string:80", "ProfileId:reference:Profile/Profile");
		object("Account", "001", "!Name:string:255", "AnnualRevenue:currency", "OwnerId:reference:User/Owner",
				"CreatedDate:datetime");
		object("Contact", "003", "!LastName:string:80", "AccountId:reference:Account/Account/Contacts",
				"Birthdate:date", "CreatedDate:datetime");
		userId = insert("User", "Name", "Ada Admin", "Username", USER, "ProfileId",
				insert("Profile", "Name", "System Administrator"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/services/Soap/", this::soap);
		server.createContext("/services/async/", this::bulk);
		server.start();
	}

	/** The base URL, for the library's authEndpoint option. */
	public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** Defines an object; a field is "[!]Name:type[:length]" or "Name:reference:Target/Relationship[/ChildRelationship]", ! = required. */
	private void object(String name, String keyPrefix, String... fields) {
		Obj o = new Obj();
		o.desc.putAll(map("name", name, "label", name.replace("__c", ""), "labelPlural", name.replace("__c", "") + "s",
				"keyPrefix", keyPrefix, "custom", name.endsWith("__c")));
		field(o, "Id", "id", 18, false);
		for (String f : fields) {
			String[] p = f.replace("!", "").split(":");
			Map<String, Object> d = field(o, p[0], p[1], p[1].equals("reference") ? 18 : p.length > 2 ? Integer.parseInt(p[2]) : 0,
					!f.startsWith("!"));
			if (p[1].equals("reference")) {
				String[] r = p[2].split("/");
				d.putAll(map("referenceTo", r[0], "relationshipName", r[1], "childRelationship", r.length > 2 ? r[2] : null));
			}
		}
		objects.put(name, o);
	}

	/** Inserts a row from name, value pairs and returns its Id. */
	public String insert(String object, String... nameValues) {
		Map<String, String> row = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			row.put(nameValues[i], nameValues[i + 1]);
		}
		return insert(obj(object), row);
	}

	// ---- the store

	private static Map<String, Object> field(Obj o, String name, String type, int length, boolean nillable) {
		boolean text = SOAP_TYPES.get(type) == null;
		Map<String, Object> f = map("name", name, "label", name.replace("__c", "").replace("__", " "), "type", type,
				"soapType", text ? "xsd:string" : SOAP_TYPES.get(type), "length", length, "byteLength", text ? length * 3 : length,
				"precision", type.equals("double") || type.equals("currency") ? 18 : 0, "scale", type.equals("currency") ? 2 : 0,
				"nillable", nillable, "unique", false, "custom", name.endsWith("__c"));
		o.fields.put(name, f);
		return f;
	}

	private Obj obj(String name) {
		for (Obj o : objects.values()) {
			if (((String) o.desc.get("name")).equalsIgnoreCase(name)) {
				return o;
			}
		}
		throw new Fault("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
	}

	private static Map<String, Object> fld(Obj o, String name) {
		for (Map<String, Object> f : o.fields.values()) {
			if (((String) f.get("name")).equalsIgnoreCase(name)) {
				return f;
			}
		}
		throw new Fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + o.desc.get("name") + "'");
	}

	private static Map<String, Object> parentField(Obj o, String rel) {
		for (Map<String, Object> f : o.fields.values()) {
			if (rel.equalsIgnoreCase((String) f.get("relationshipName"))) {
				return f;
			}
		}
		throw new Fault("INVALID_FIELD", "Didn't understand relationship '" + rel + "' on " + o.desc.get("name"));
	}

	private static Map<String, String> byId(Obj o, String id) {
		for (Map<String, String> r : o.rows) {
			if (r.get("Id").equals(id)) {
				return r;
			}
		}
		return null;
	}

	private String insert(Obj o, Map<String, String> given) {
		Map<String, String> row = new HashMap<>();
		for (Map.Entry<String, String> e : given.entrySet()) {
			Map<String, Object> f = fld(o, e.getKey());
			if (e.getValue() != null && !e.getValue().isEmpty() && !e.getValue().equals("#N/A")) {
				row.put((String) f.get("name"), check(f, e.getValue()));
			}
		}
		for (Map<String, Object> f : o.fields.values()) {
			if (!(Boolean) f.get("nillable") && !f.get("name").equals("Id") && !row.containsKey(f.get("name"))) {
				throw new Fault("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + f.get("name") + "]");
			}
		}
		// Ids here are the key prefix, then a 12-digit counter shared by every object, job and
		// batch, then a fixed AAA. Salesforce instead derives the last three characters of an
		// 18-character Id from the letter case of the first 15.
		row.put("Id", String.format("%s%012dAAA", o.desc.get("keyPrefix"), ++ids));
		// A CreatedDate given by the caller is kept as is; a real org rejects setting CreatedDate
		// on insert unless audit-field creation is enabled.
		if (o.fields.containsKey("CreatedDate") && !row.containsKey("CreatedDate")) {
			row.put("CreatedDate", check(o.fields.get("CreatedDate"), Instant.now().toString()));
		}
		o.rows.add(row);
		return row.get("Id");
	}

	/** A value as the org keeps it, or a fault when it does not fit the field's type. */
	private static String check(Map<String, Object> f, String v) {
		try {
			switch ((String) f.get("type")) {
			case "double": case "currency": return String.valueOf(Double.parseDouble(v));
			case "date": return LocalDate.parse(v).toString();
			case "time": return LocalTime.parse(v).toString();
			case "datetime":
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				return fmt.format(Date.from(Instant.parse(v)));
			default: return v;
			}
		} catch (RuntimeException e) {
			throw new Fault("INVALID_FIELD_FOR_INSERT_UPDATE", "Not a valid " + f.get("type") + " for " + f.get("name") + ": '" + v + "'");
		}
	}

	// ---- SOQL

	private Q parse(String soql) {
		String s = soql.trim().replaceAll("\\s+", " ");
		int depth = 0, at = -1;
		for (int i = 0; i < s.length() && at < 0; i++) {
			depth += s.charAt(i) == '(' ? 1 : s.charAt(i) == ')' ? -1 : 0;
			at = depth == 0 && s.regionMatches(true, i, " FROM ", 0, 6) ? i : -1;
		}
		// Only FROM one object with optional WHERE and LIMIT is accepted, so ORDER BY, GROUP BY,
		// OFFSET and the like give MALFORMED_QUERY here, while Salesforce runs them.
		Matcher m = Pattern.compile("(?i)(\\w+)(?: WHERE (.+?))?(?: LIMIT (\\d+))?").matcher(at < 0 ? "" : s.substring(at + 6));
		if (!s.regionMatches(true, 0, "SELECT ", 0, 7) || !m.matches()) {
			throw new Fault("MALFORMED_QUERY", "unexpected query: " + soql);
		}
		Q q = new Q();
		for (String c : s.substring(7, at).split(",(?![^(]*\\))")) {
			c = c.trim();
			q.paths.add(c);
			if (c.startsWith("(")) {
				q.cols.add(parse(c.substring(1, c.length() - 1)));
			} else {
				add(q, c);
			}
		}
		q.from = m.group(1);
		q.where = m.group(2);
		q.limit = m.group(3) == null ? q.limit : Integer.parseInt(m.group(3));
		return q;
	}

	/** Adds a column; a parent field joins the group of its relationship, as the answer nests it. */
	private static void add(Q q, String path) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			q.cols.add(path);
			return;
		}
		String rel = path.substring(0, dot);
		for (Object c : q.cols) {
			if (c instanceof Q && rel.equalsIgnoreCase(((Q) c).rel)) {
				add((Q) c, path.substring(dot + 1));
				return;
			}
		}
		Q p = new Q();
		p.rel = rel;
		q.cols.add(p);
		add(p, path.substring(dot + 1));
	}

	private String value(Obj o, Map<String, String> row, String path) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			return row.get(fld(o, path).get("name"));
		}
		Map<String, Object> f = parentField(o, path.substring(0, dot));
		Obj p = obj((String) f.get("referenceTo"));
		Map<String, String> parent = byId(p, row.get(f.get("name")));
		return parent == null ? null : value(p, parent, path.substring(dot + 1));
	}

	private List<Map<String, String>> select(Obj o, Q q, String linkField, String linkId) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> row : o.rows) {
			boolean keep = linkField == null || linkId.equals(row.get(linkField));
			for (String cond : q.where == null || !keep ? new String[0] : q.where.split("(?i) AND ")) {
				// Conditions are limited to = and != joined by AND; OR, LIKE, IN and <, >
				// comparisons fail here although SOQL supports them.
				Matcher m = Pattern.compile("([\\w.]+) ?(!=|=) ?(?:'([^']*)'|(\\S+))").matcher(cond.trim());
				if (!m.matches()) {
					throw new Fault("MALFORMED_QUERY", "unexpected condition: " + cond);
				}
				String want = m.group(3) != null ? m.group(3) : m.group(4).equalsIgnoreCase("null") ? null : m.group(4);
				// Values are compared as exact, case-sensitive strings, so 'acme' does not match
				// 'Acme' and 100 does not match a stored 100.0, unlike SOQL, where text equality
				// ignores case.
				keep &= Objects.equals(value(o, row, m.group(1)), want) == m.group(2).equals("=");
			}
			if (keep && out.size() < q.limit) {
				out.add(row);
			}
		}
		return out;
	}

	/** One record as the partner API writes it: type, Id, then the columns in query order. */
	private void record(StringBuilder x, String tag, Obj o, Map<String, String> row, Q q) {
		x.append('<').append(tag).append(" xsi:type=\"sf:sObject\"><sf:type>").append(o.desc.get("name")).append("</sf:type>");
		cell(x, "Id", row.get("Id"));
		for (Object c : q.cols) {
			if (c instanceof String) {
				String name = (String) fld(o, (String) c).get("name");
				String lat = row.get(name.replace("__c", "__Latitude__s")), lon = row.get(name.replace("__c", "__Longitude__s"));
				if (fld(o, name).get("type").equals("location") && (lat != null || lon != null)) {
					// a location comes as one compound value of its latitude and longitude fields
					x.append("<sf:").append(name).append(" xsi:type=\"location\">");
					x.append(lat == null ? "<latitude xsi:nil=\"true\"/>" : "<latitude>" + lat + "</latitude>");
					x.append(lon == null ? "<longitude xsi:nil=\"true\"/>" : "<longitude>" + lon + "</longitude>");
					x.append("</sf:").append(name).append('>');
					continue;
				}
				cell(x, name, row.get(name));
				continue;
			}
			Q s = (Q) c;
			if (s.rel != null) {
				Map<String, Object> f = parentField(o, s.rel);
				Obj p = obj((String) f.get("referenceTo"));
				Map<String, String> parent = byId(p, row.get(f.get("name")));
				if (parent == null) {
					cell(x, (String) f.get("relationshipName"), null);
				} else {
					record(x, "sf:" + f.get("relationshipName"), p, parent, s);
				}
				continue;
			}
			for (Obj child : objects.values()) {
				for (Map<String, Object> f : child.fields.values()) {
					String rel = (String) f.get("childRelationship");
					if (rel != null && rel.equalsIgnoreCase(s.from) && o.desc.get("name").equals(f.get("referenceTo"))) {
						List<Map<String, String>> rows = select(child, s, (String) f.get("name"), row.get("Id"));
						if (rows.isEmpty()) {
							cell(x, rel, null);
							continue;
						}
						x.append("<sf:").append(rel).append(" xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>");
						for (Map<String, String> r : rows) {
							record(x, "records", child, r, s);
						}
						x.append("<size>").append(rows.size()).append("</size></sf:").append(rel).append('>');
					}
				}
			}
		}
		x.append("</").append(tag).append('>');
	}

	private String page(Obj o, Q q, List<Map<String, String>> rows, int from) {
		int to = Math.min(rows.size(), from + pageSize);
		String locator = to < rows.size() ? "01g" + UUID.randomUUID() + "-" + to : null;
		if (locator != null) {
			cursors.put(locator, new Object[] { o, q, rows, to });
		}
		StringBuilder x = new StringBuilder("<result><done>" + (locator == null) + "</done>");
		x.append(locator == null ? "<queryLocator xsi:nil=\"true\"/>" : "<queryLocator>" + locator + "</queryLocator>");
		for (Map<String, String> row : rows.subList(from, to)) {
			record(x, "records", o, row, q);
		}
		return x.append("<size>").append(rows.size()).append("</size></result>").toString();
	}

	private String csv(Q q, Obj o) {
		StringBuilder x = new StringBuilder();
		for (String p : q.paths) {
			x.append(x.length() == 0 ? "" : ",").append('"').append(p).append('"');
		}
		for (Map<String, String> row : select(o, q, null, null)) {
			x.append('\n');
			for (int i = 0; i < q.paths.size(); i++) {
				String v = value(o, row, q.paths.get(i));
				x.append(i == 0 ? "" : ",").append('"').append(v == null ? "" : v.replace("\"", "\"\"")).append('"');
			}
		}
		return x.append('\n').toString();
	}

	// ---- SOAP (partner and metadata)

	private void soap(HttpExchange ex) throws IOException {
		String ns = PARTNER, body;
		int status = 200;
		try {
			Element env = dom(read(ex));
			Element op = kids(kids(env, "Body").get(0), null).get(0);
			ns = op.getNamespaceURI();
			if (!op.getLocalName().equals("login")) {
				NodeList s = env.getElementsByTagNameNS("*", "sessionId");
				session(s.getLength() == 0 ? null : s.item(0).getTextContent(), "INVALID_SESSION_ID");
			}
			body = "<" + op.getLocalName() + "Response>" + call(op.getLocalName(), op) + "</" + op.getLocalName() + "Response>";
		} catch (Exception e) {
			Fault f = e instanceof Fault ? (Fault) e : new Fault("UNKNOWN_EXCEPTION", e.toString());
			status = 500;
			body = "<soapenv:Fault><faultcode>sf:" + f.code + "</faultcode><faultstring>" + esc(f.code + ": " + f.getMessage())
					+ "</faultstring></soapenv:Fault>";
		}
		send(ex, status, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope "
				+ "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"" + ns + "\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + (ns.equals(PARTNER) && status == 200
						? "<soapenv:Header><LimitInfoHeader><limitInfo><current>" + calls + "</current><limit>" + LIMIT
								+ "</limit><type>API REQUESTS</type></limitInfo></LimitInfoHeader></soapenv:Header>" : "")
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>");
	}

	private String call(String name, Element op) {
		StringBuilder x = new StringBuilder();
		Obj user = obj("User");
		Map<String, String> me = byId(user, userId);
		switch (name) {
		case "login":
			if (!USER.equals(text(op, "username")) || !PASSWORD.equals(text(op, "password"))) {
				throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
			}
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			return put(x.append("<result>"), LOGIN, map("metadataServerUrl", url() + "/services/Soap/m/46.0/" + ORG,
					"serverUrl", url() + "/services/Soap/u/46.0/" + ORG, "sessionId", session, "userId", userId)) + "</result>";
		case "describeGlobal":
			for (Obj o : objects.values()) {
				put(x.append("<sobjects>"), GLOBAL_OBJECT, o.desc).append("</sobjects>");
			}
			return "<result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>" + x + "</result>";
		case "getUserInfo":
			return put(x.append("<result>"), USER_INFO, map("organizationId", ORG, "profileId", me.get("ProfileId"),
					"userEmail", me.get("Username"), "userFullName", me.get("Name"), "userId", userId, "userName",
					me.get("Username"))) + "</result>";
		case "describeSObject": case "describeSObjects":
			for (Element type : kids(op, "sObjectType")) {
				Obj o = obj(type.getTextContent());
				StringBuilder fields = new StringBuilder();
				for (Map<String, Object> f : o.fields.values()) {
					put(fields.append("<fields>"), FIELD, f).append("</fields>");
				}
				Map<String, Object> d = new HashMap<>(o.desc);
				d.put("fields", fields);
				put(x.append("<result>"), OBJECT, d).append("</result>");
			}
			return x.toString();
		// queryAll answers exactly as query does, whereas Salesforce's queryAll also returns
		// deleted and archived records.
		case "query": case "queryAll":
			Q q = parse(text(op, "queryString"));
			Obj from = obj(q.from);
			return page(from, q, select(from, q, null, null), 0);
		case "queryMore":
			Object[] c = cursors.remove(text(op, "queryLocator"));
			if (c == null) {
				throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
			}
			@SuppressWarnings("unchecked")
			List<Map<String, String>> rows = (List<Map<String, String>>) c[2];
			return page((Obj) c[0], (Q) c[1], rows, (Integer) c[3]);
		case "create":
			// No cap on the number of sObjects is applied, while the partner API's create takes at
			// most 200 records per call.
			for (Element so : kids(op, "sObjects")) {
				Map<String, String> row = new HashMap<>();
				for (Element f : kids(so, null)) {
					row.put(f.getLocalName(), f.getTextContent());
				}
				String id = null;
				Fault fault = null;
				try {
					id = insert(obj(row.remove("type")), row);
				} catch (Fault f) {
					fault = f;
				}
				x.append(result("id", id, fault));
			}
			return x.toString();
		case "createMetadata": case "updateMetadata": case "deleteMetadata":
			for (Element md : kids(op, name.equals("deleteMetadata") ? "fullNames" : "metadata")) {
				String full = name.equals("deleteMetadata") ? md.getTextContent() : text(md, "fullName");
				Fault fault = null;
				try {
					metadata(name, md, full);
				} catch (Fault f) {
					fault = f;
				}
				x.append(result("fullName", full, fault));
			}
			return x.toString();
		default:
			throw new Fault("UNKNOWN_EXCEPTION", "the stand-in does not answer " + name);
		}
	}

	/** createMetadata: a custom object; updateMetadata: a profile's field permissions; deleteMetadata: drop an object. */
	private void metadata(String call, Element md, String fullName) {
		if (call.equals("deleteMetadata")) {
			objects.remove(obj(fullName).desc.get("name"));
		} else if (call.equals("updateMetadata")) {
			// Each permission only has its field checked for existence and nothing is stored, so a
			// later describe or query shows no change, unlike a real updateMetadata.
			for (Element p : kids(md, "fieldPermissions")) {
				String[] f = text(p, "field").split("\\.");
				fld(obj(f[0]), f[1]);
			}
		} else if (objects.containsKey(fullName)) {
			throw new Fault("DUPLICATE_DEVELOPER_NAME", "There is already an object named " + fullName);
		} else {
			object(fullName, "a0" + objects.size(), "Name:string:80", "CreatedDate:datetime");
			Obj o = objects.get(fullName);
			o.desc.putAll(map("label", text(md, "label"), "labelPlural", text(md, "pluralLabel")));
			for (Element f : kids(md, "fields")) {
				String n = text(f, "fullName"), type = METADATA_TYPES.get(text(f, "type"));
				if (n == null || type == null) {
					objects.remove(fullName);
					throw new Fault("FIELD_INTEGRITY_EXCEPTION", "A field needs a fullName and a known type: " + n);
				}
				field(o, n, type, text(f, "length") == null ? 0 : Integer.parseInt(text(f, "length")),
						!"true".equals(text(f, "required"))).putAll(map("label", text(f, "label"), "unique", "true".equals(text(f, "unique")),
						"precision", text(f, "precision") == null ? 0 : Integer.parseInt(text(f, "precision")),
						"scale", text(f, "scale") == null ? 0 : Integer.parseInt(text(f, "scale"))));
				if (type.equals("location")) {
					field(o, n.replace("__c", "__Latitude__s"), "double", 0, true);
					field(o, n.replace("__c", "__Longitude__s"), "double", 0, true);
				}
			}
		}
	}

	// ---- Bulk API 1.0

	private void bulk(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().split("/"); // "", services, async, 46.0, job, id, batch, id, result, id
		boolean post = ex.getRequestMethod().equals("POST");
		String type = "application/xml", out;
		int status = 200;
		try {
			session(ex.getRequestHeaders().getFirst("X-SFDC-Session"), "InvalidSessionId");
			byte[] body = read(ex);
			Element doc = post && p.length < 7 ? dom(body) : null;
			Job job = p.length > 5 ? jobs.get(p[5]) : new Job();
			if (job == null) {
				throw new Fault("InvalidJob", "Invalid job id: " + p[5]);
			} else if (p.length == 5) {
				job.id = String.format("750%012dAAA", ++ids);
				job.operation = text(doc, "operation");
				job.object = (String) obj(text(doc, "object")).desc.get("name");
				jobs.put(job.id, job);
			} else if (p.length == 6 && post) {
				job.state = text(doc, "state");
			}
			String[] b = p.length > 7 ? job.batches.get(p[7]) : null;
			if (p.length <= 6) {
				out = "<jobInfo xmlns=\"" + DATALOAD + "\"><id>" + job.id + "</id><operation>" + job.operation + "</operation><object>"
						+ job.object + "</object><createdById>" + userId + "</createdById><state>" + job.state
						+ "</state><concurrencyMode>Parallel</concurrencyMode><contentType>CSV</contentType><numberBatchesTotal>"
						+ job.batches.size() + "</numberBatchesTotal></jobInfo>";
			} else if (p.length == 7 && post) {
				out = batchInfo(job, addBatch(job, new String(body, StandardCharsets.UTF_8)));
			} else if (p.length == 7) {
				StringBuilder x = new StringBuilder("<batchInfoList xmlns=\"" + DATALOAD + "\">");
				for (String id : job.batches.keySet()) {
					x.append(batchInfo(job, id));
				}
				out = x.append("</batchInfoList>").toString();
			} else if (b == null) {
				throw new Fault("InvalidBatch", "Invalid batch id: " + p[7]);
			} else if (p.length == 8) {
				out = batchInfo(job, p[7]);
			} else if (p.length == 9 && job.operation.startsWith("query")) {
				out = "<result-list xmlns=\"" + DATALOAD + "\"><result>752" + p[7].substring(3) + "</result></result-list>";
			} else {
				type = "text/csv";
				out = b[4];
			}
		} catch (Exception e) {
			Fault f = e instanceof Fault ? (Fault) e : new Fault("ClientInputError", e.toString());
			status = 400;
			out = "<error xmlns=\"" + DATALOAD + "\"><exceptionCode>" + f.code + "</exceptionCode><exceptionMessage>"
					+ esc(f.getMessage()) + "</exceptionMessage></error>";
		}
		send(ex, status, type + "; charset=UTF-8", out);
	}

	/** Runs a batch at once: a query's CSV answer, or the insert of each CSV row with its result row. */
	private String addBatch(Job job, String body) throws IOException {
		if (!job.state.equals("Open")) {
			throw new Fault("InvalidJobState", "Job " + job.id + " is " + job.state);
		}
		String id = String.format("751%012dAAA", ++ids);
		// The batch is processed during the POST and is Completed or Failed at once, whereas Bulk
		// API batches start Queued and are processed later.
		String[] b = { "Completed", null, "0", "0", null };
		try {
			if (job.operation.startsWith("query")) {
				Q q = parse(body);
				b[4] = csv(q, obj(q.from));
			} else {
				CSVReader in = new CSVReader(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
				List<String> head = in.nextRecord();
				StringBuilder x = new StringBuilder("\"Id\",\"Success\",\"Created\",\"Error\"\n");
				for (List<String> row; (row = in.nextRecord()) != null; b[2] = String.valueOf(Integer.parseInt(b[2]) + 1)) {
					Map<String, String> values = new HashMap<>();
					for (int i = 0; i < head.size(); i++) {
						values.put(head.get(i), row.get(i));
					}
					try {
						String rowId = insert(objects.get(job.object), values);
						x.append("\"").append(rowId).append("\",\"true\",\"true\",\"\"\n");
					} catch (Fault f) {
						b[3] = String.valueOf(Integer.parseInt(b[3]) + 1);
						x.append("\"\",\"false\",\"false\",\"").append(f.code).append(':').append(f.getMessage().replace("\"", "\"\"")).append("\"\n");
					}
				}
				b[4] = x.toString();
			}
		} catch (Fault f) {
			b[0] = "Failed";
			b[1] = f.code + " : " + f.getMessage();
		}
		job.batches.put(id, b);
		return id;
	}

	private static String batchInfo(Job job, String id) {
		String[] b = job.batches.get(id);
		return "<batchInfo xmlns=\"" + DATALOAD + "\"><id>" + id + "</id><jobId>" + job.id + "</jobId><state>" + b[0] + "</state>"
				+ (b[1] == null ? "" : "<stateMessage>" + esc(b[1]) + "</stateMessage>") + "<numberRecordsProcessed>" + b[2]
				+ "</numberRecordsProcessed><numberRecordsFailed>" + b[3] + "</numberRecordsFailed></batchInfo>";
	}

	// ---- helpers

	private void session(String id, String code) {
		// Sessions never expire here, despite the sessionSecondsValid of 7200 that getUserInfo
		// reports; a real session ends after its timeout.
		if (!sessions.contains(id)) {
			throw new Fault(code, "Invalid Session ID found in SessionHeader: Illegal Session");
		}
		calls++;
	}

	private static byte[] read(HttpExchange ex) throws IOException {
		boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
		for (InputStream in = ex.getRequestBody();;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			if (!gzip || out.size() == 0) {
				return out.toByteArray();
			}
			in = new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()));
			gzip = false;
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static Element dom(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	/** Direct child elements by local name (null: all). */
	private static List<Element> kids(Node n, String name) {
		List<Element> out = new ArrayList<>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && (name == null || name.equals(c.getLocalName()))) {
				out.add((Element) c);
			}
		}
		return out;
	}

	private static String text(Element e, String name) {
		List<Element> k = kids(e, name);
		return k.isEmpty() ? null : k.get(0).getTextContent();
	}

	private static StringBuilder put(StringBuilder x, String spec, Map<String, Object> values) {
		for (String t : spec.split(" ")) {
			String n = t.replaceAll("[=?*].*", "");
			Object v = values.containsKey(n) ? values.get(n) : t.contains("=") ? t.substring(t.indexOf('=') + 1) : t.equals(n) ? "false" : null;
			if (v != null && t.endsWith("*")) {
				x.append(v);
			} else if (v != null) {
				x.append('<').append(n).append('>').append(esc(v.toString())).append("</").append(n).append('>');
			}
		}
		return x;
	}

	private static void cell(StringBuilder x, String name, String value) {
		x.append("<sf:").append(name).append(value == null ? " xsi:nil=\"true\"/>" : ">" + esc(value) + "</sf:" + name + ">");
	}

	private static String result(String key, String value, Fault f) {
		return "<result>" + (f == null ? "" : "<errors><message>" + esc(f.getMessage()) + "</message><statusCode>" + f.code
				+ "</statusCode></errors>") + (value == null ? "<" + key + " xsi:nil=\"true\"/>" : "<" + key + ">" + esc(value) + "</" + key + ">")
				+ "<success>" + (f == null) + "</success></result>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, String> pairs(String s) {
		Map<String, String> m = new HashMap<>();
		String[] p = s.split(" ");
		for (int i = 0; i < p.length; i += 2) {
			m.put(p[i], p[i + 1]);
		}
		return m;
	}
}
