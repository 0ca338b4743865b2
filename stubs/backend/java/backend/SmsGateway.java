/*
 * Stand-in for the SMS gateway the backend sends login codes through: a message is printed and kept
 * in the inbox of its number, where the phone's owner (a test) reads it.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmsGateway {
	private static final Map<String, List<String>> inbox = new ConcurrentHashMap<String, List<String>>();

	public static void send(String mobile, String text) {
		System.out.println("SMS to " + mobile + ": " + text);
		messages(mobile).add(text);
	}

	/** The messages sent to that number, oldest first. */
	public static synchronized List<String> messages(String mobile) {
		if (!inbox.containsKey(mobile)) {
			inbox.put(mobile, new ArrayList<String>());
		}
		return inbox.get(mobile);
	}
}
