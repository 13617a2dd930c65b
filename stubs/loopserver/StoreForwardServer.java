/*
 * Plain stand-in for the store-forward server of a loop (the maker's, served by no registry), which
 * the console's store-forward message screen calls at http://<loop ip>:9526/Sf/... (TopicUtil). Its
 * messages are the store's rows of the console database (topicmessage, one a stored request, and
 * topicsubmessage, its subscriber's forward): a page of the messages that meet the conditions (the
 * publish journal number as pubjourid), newest first, or a message's sub-message by the message's id
 * (MESSAGE_JOURNAL_NO). It does not resend: the store's node keeps the requests, and the console's
 * stop goes to it as an admin message. Settings: sf.port (9526), loop.host and the database's
 * (LoopServer).
 */
package loopserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class StoreForwardServer extends LoopServer {

	public static void main(String[] args) throws IOException {
		start(new StoreForwardServer(), "Sf", "sf.port", 9526);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> answer(String operation, Map<String, Object> header, Map<String, Object> body) throws Exception {
		if (body.get("condition") instanceof List) {
			for (Object c : (List<?>) body.get("condition")) {
				Map<String, Object> condition = (Map<String, Object>) c;
				String key = String.valueOf(condition.get("key")).toLowerCase();
				condition.put("key", key.equals("pubjourid") ? "publish_journal_no" : key.equals("message_journal_no") ? "original_message_id" : key);
			}
		}
		if ("QuerySfMessage".equals(operation)) {
			return page(header, body, rows("select original_message_id, publish_journal_no, publisher, service_id, callback_status, message_status,"
					+ " date_format(from_unixtime(save_time / 1000), '%Y-%m-%d %H:%i:%s') save_time from topicmessage order by cast(save_time as decimal(20)) desc"));
		} else if ("QuerySfMessageDetail".equals(operation)) {
			List<Map<String, Object>> found = found(body, rows("select original_message_id, original_message_id id, publish_journal_no, service_id, subscriber,"
					+ " publisher, transmit_max_counts, message_status, transmit_time, transmit_counts, response_code, response_message from topicsubmessage"));
			Map<String, Object> answer = answer("0", "");
			((Map<String, Object>) answer.get("header")).put("total", String.valueOf(found.size()));
			if (!found.isEmpty()) {
				answer.put("body", found.get(0));
			}
			return answer;
		}
		return null;
	}
}
