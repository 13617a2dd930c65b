/*
 * Plain stand-in for the servers of a loop that the console's reversal and transaction screens call
 * (the maker's reversal and journal servers, which no class of the project and no registry serves):
 * the common part of ReversalServer and JournalServer. A server takes the console's JSON envelope,
 * {"header": {"pageIndex", "pageSize", ...}, "body": {"condition": [{"key", "value": [...],
 * "optype"}], ...}}, POSTed to /<context>/<operation> on the host of the setting loop.host
 * (127.0.0.1) and the port of its own setting, and answers {"header": {"status", "statuscode",
 * "message", "total"}, "body": {"rows": [...]}} (status "0" when done). The journal records are the
 * rows of the console database (settings loop.db.url, loop.db.user, loop.db.password).
 */
package loopserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class LoopServer implements HttpHandler {

	/** The journal records (esb2_trans_req_log with a step's flow numbers of esb2_trans_opt_log), newest first. */
	static final String JOURNAL = "select r.*, o.esbserviceflowno, o.reqflowno, o.respflowno, o.preflowno, o.postflowno,"
			+ " o.serviceflow from esb2_trans_req_log r left join esb2_trans_opt_log o on o.esbflowno = r.esbflowno"
			+ " and o.flowstepid = r.flowstepid order by r.operstamp desc, r.esbflowno, r.flowstepid";

	private final Gson gson = new Gson();

	/** Serves the server's operations under /context/ on loop.host and the port that portSetting gives. */
	static HttpServer start(LoopServer server, String context, String portSetting, int port) throws IOException {
		InetSocketAddress address = new InetSocketAddress(System.getProperty("loop.host", "127.0.0.1"),
				Integer.getInteger(portSetting, port));
		HttpServer http = HttpServer.create(address, 0);
		http.createContext("/" + context + "/", server);
		http.start();
		System.out.println(context + " server on " + address);
		return http;
	}

	/** The answer to an operation (the last part of the path), or null when the server has none of that name. */
	protected abstract Map<String, Object> answer(String operation, Map<String, Object> header, Map<String, Object> body)
			throws Exception;

	@SuppressWarnings("unchecked")
	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		Map<String, Object> answer;
		try {
			Map<String, Object> request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), "UTF-8"), Map.class);
			Map<String, Object> header = request == null ? null : (Map<String, Object>) request.get("header");
			Map<String, Object> body = request == null ? null : (Map<String, Object>) request.get("body");
			String path = exchange.getRequestURI().getPath();
			answer = answer(path.substring(path.lastIndexOf('/') + 1), header == null ? new HashMap<String, Object>() : header,
					body == null ? new HashMap<String, Object>() : body);
			if (answer == null) {
				code = 404;
				answer = answer("1", "no operation " + path);
			}
		} catch (Exception e) {
			code = 500;
			answer = answer("1", String.valueOf(e));
		}
		byte[] reply = gson.toJson(answer).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** An answer of that status ("0" done) and message, with an empty body. */
	static Map<String, Object> answer(String status, String message) {
		Map<String, Object> header = new LinkedHashMap<String, Object>();
		header.put("status", status);
		header.put("statuscode", status);
		header.put("message", message);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("header", header);
		answer.put("body", new LinkedHashMap<String, Object>());
		return answer;
	}

	/**
	 * The rows that meet every condition of the body: eq (one of the values), neq (none of them),
	 * like (holds one), bta (startDate: the record's time operstamp from the value on; endDate: up to
	 * it). Keys are the rows' names in any case.
	 */
	static List<Map<String, Object>> found(Map<String, Object> body, Collection<Map<String, Object>> rows) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			boolean meets = true;
			if (body.get("condition") instanceof List) {
				for (Object c : (List<?>) body.get("condition")) {
					Map<?, ?> condition = (Map<?, ?>) c;
					String key = String.valueOf(condition.get("key")).toLowerCase();
					String op = String.valueOf(condition.get("optype"));
					boolean date = key.equals("startdate") || key.equals("enddate");
					String actual = String.valueOf(row.get(date ? "operstamp" : key));
					boolean any = false;
					for (Object v : (List<?>) condition.get("value")) {
						String value = String.valueOf(v);
						int order = actual.compareTo(value);
						any |= "like".equals(op) ? actual.toUpperCase().contains(value.toUpperCase())
								: "bta".equals(op) ? (key.equals("enddate") ? order <= 0 : order >= 0) : actual.equals(value);
					}
					meets &= "neq".equals(op) ? !any : any;
				}
			}
			if (meets) {
				found.add(row);
			}
		}
		return found;
	}

	/** The page of the found rows that the header asks for (pageIndex from 1, pageSize), with their total. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> page(Map<String, Object> header, Map<String, Object> body, Collection<Map<String, Object>> rows) {
		List<Map<String, Object>> found = found(body, rows);
		int size = header.get("pageSize") == null ? found.size() : Integer.parseInt(String.valueOf(header.get("pageSize")));
		int index = header.get("pageIndex") == null ? 1 : Integer.parseInt(String.valueOf(header.get("pageIndex")));
		int from = Math.min(found.size(), (index - 1) * size);
		Map<String, Object> answer = answer("0", "");
		((Map<String, Object>) answer.get("header")).put("total", String.valueOf(found.size()));
		((Map<String, Object>) answer.get("body")).put("rows", found.subList(from, Math.min(found.size(), from + size)));
		return answer;
	}

	/** The rows of a query of the console database with these values, names in lower case, nulls as "". */
	static List<Map<String, Object>> rows(String sql, String... values) throws SQLException {
		Connection conn = DriverManager.getConnection(System.getProperty("loop.db.url",
				"jdbc:mysql://127.0.0.1:3306/esbconsole?useUnicode=true&characterEncoding=UTF-8&useSSL=false&allowPublicKeyRetrieval=true"),
				System.getProperty("loop.db.user", "esb"), System.getProperty("loop.db.password", "esb"));
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					String value = rs.getString(i);
					row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), value == null ? "" : value);
				}
				rows.add(row);
			}
			return rows;
		} finally {
			conn.close();
		}
	}
}
