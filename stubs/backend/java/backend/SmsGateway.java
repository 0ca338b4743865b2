/*
 * Stand-in for the SMS gateway the backend sends login codes through: a message is printed and kept
 * in the inbox of its number, where the phone's owner (a test) reads it.
 */
package backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmsGateway {
	private static final Map<String, String> inbox = new ConcurrentHashMap<String, String>();

	public static void send(String mobile, String text) {
		System.out.println("SMS to " + mobile + ": " + text);
		inbox.put(mobile, text);
	}

	/** The last message sent to that number, or null. */
	public static String lastMessage(String mobile) {
		return inbox.get(mobile);
	}
}
