/*
 * Plain stand-in for the journal server of a loop (the maker's, served by no registry), which the
 * console's transaction query calls at http://<loop ip>:9525/Journal/... (TransUtil,
 * AccessServiceClient). Its records are the journal records of the console database: a page of
 * those that meet the conditions, or one step with its flow numbers (optmsg) and extended values
 * (extmsg). The schema holds no message content, so a step's pkgcontent is empty. Settings:
 * journal.port (9525), loop.host and the database's (LoopServer).
 */
package loopserver;

import java.io.IOException;
import java.util.Map;

public class JournalServer extends LoopServer {

	public static void main(String[] args) throws IOException {
		start(new JournalServer(), "Journal", "journal.port", 9525);
	}

	protected Map<String, Object> answer(String operation, Map<String, Object> header, Map<String, Object> body) throws Exception {
		if ("QueryJournalInfo".equals(operation) || "QueryJournalInfoByFlowNo".equals(operation)) {
			return page(header, body, rows(JOURNAL));
		} else if ("QueryJournalInfoDetail".equals(operation)) {
			for (Map<String, Object> step : found(body, rows(JOURNAL))) {
				String flowNo = (String) step.get("esbflowno"), stepId = (String) step.get("flowstepid");
				step.put("optmsg", rows("select preflowno, postflowno, serviceflow from esb2_trans_opt_log"
						+ " where esbflowno = ? and flowstepid = ?", flowNo, stepId));
				step.put("extmsg", rows("select extendkey, extendvalue from esb2_trans_extend_log"
						+ " where esbflowno = ? and flowstepid = ?", flowNo, stepId));
				step.put("pkgcontent", "");
				Map<String, Object> answer = answer("0", "");
				answer.put("body", step);
				return answer;
			}
			return answer("1", "no journal record");
		}
		return null;
	}
}
