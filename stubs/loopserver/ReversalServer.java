/*
 * Plain stand-in for the reversal server of a loop (the maker's, served by no registry), which the
 * console's reversal config and manual reversal screens call at http://<loop ip>:9524/Reversal/...
 * (ReversalRestUtil). It keeps the reversal policies it is sent, one a service, and lists, gives,
 * modifies and deletes them; its reversal records are the journal records of the console database,
 * one a flow number, and a manual reversal marks its record reversed (SUCCESSED) until the server
 * stops: a second one of the same record is refused. Settings: reversal.port (9524), loop.host and
 * the database's (LoopServer).
 */
package loopserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ReversalServer extends LoopServer {

	/** The policies by service: serviceid, times, interval, autoreversal, reversalserviceid, reversalchannelid, timeout, reversalcode. */
	private final Map<String, Map<String, Object>> policies = new TreeMap<String, Map<String, Object>>();

	/** The time of each manual reversal, by flow number. */
	private final Map<String, String> reversed = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		start(new ReversalServer(), "Reversal", "reversal.port", 9524);
	}

	protected Map<String, Object> answer(String operation, Map<String, Object> header, Map<String, Object> body) throws Exception {
		String service = String.valueOf(body.get("serviceid"));
		String flowNo = String.valueOf(body.get("esbflowno"));
		if ("QueryReversalPolicy".equals(operation)) {
			return page(header, body, policies.values());
		} else if ("QueryReversalPolicyDetail".equals(operation)) {
			Map<String, Object> answer = answer("0", "");
			for (Map<String, Object> policy : found(body, policies.values())) {
				answer.put("body", policy);
			}
			return answer;
		} else if ("ModifyReversalPolicy".equals(operation)) {
			if (body.get("serviceid") == null || "".equals(service)) {
				return answer("1", "serviceid is required");
			}
			Map<String, Object> policy = new LinkedHashMap<String, Object>(body);
			policy.put("locationid", body.get("reversalchannelid"));
			policies.put(service, policy);
			return answer("0", "");
		} else if ("DeleteReversalPolicy".equals(operation)) {
			return policies.remove(service) == null ? answer("1", "no reversal policy of " + service) : answer("0", "");
		} else if ("QueryReversalInfo".equals(operation)) {
			return page(header, body, records(null));
		} else if ("QueryReversalDetail".equals(operation)) {
			return page(header, body, records(String.valueOf(body.get("esbserviceflowno"))));
		} else if ("ManualExeReversal".equals(operation)) {
			if (reversed.containsKey(flowNo)) {
				return answer("1", "交易" + flowNo + "已冲正");
			}
			if (records(flowNo).isEmpty()) {
				return answer("1", "no journal record " + flowNo);
			}
			reversed.put(flowNo, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			return answer("0", "");
		}
		return null;
	}

	/**
	 * The reversal records: the newest journal step of each flow number, or every step of the one
	 * flow number given, with its reversal status (UNDO, or SUCCESSED with the time of its manual
	 * reversal) and its service's reversal service.
	 */
	private List<Map<String, Object>> records(String flowNo) throws Exception {
		List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		Set<Object> flows = new HashSet<Object>();
		for (Map<String, Object> row : rows(JOURNAL)) {
			if (flowNo == null ? flows.add(row.get("esbflowno")) : flowNo.equals(row.get("esbflowno"))) {
				String time = reversed.get(row.get("esbflowno"));
				row.put("status", time == null ? "UNDO" : "SUCCESSED");
				row.put("RevType", time == null ? "" : "MANUAL");
				row.put("revbindate", time == null ? "" : time);
				row.put("revenddate", time == null ? "" : time);
				Map<String, Object> policy = policies.get(row.get("serviceid"));
				row.put("reversalserviceid", policy == null ? "" : policy.get("reversalserviceid"));
				records.add(row);
			}
		}
		return records;
	}
}
