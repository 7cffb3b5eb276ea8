package im.common.communication;

import im.common.Habitat;

import javax.annotation.Nullable;

/**
 * Tells the people who look after this program about its errors.
 */
public class Support {
	@Nullable
	private static String _emailAddress;

	public static void notify(String subject, String body) {
		String address = _emailAddress;
		if (address != null) {
			Mail.from(Habitat.userName() + "@" + Habitat.machineName()).to(address).subject(subject).body(body).sendHtml();
		}
	}

	public static void setEmailAddress(String emailAddress) {
		_emailAddress = emailAddress;
	}

	private Support() {
		// don't instantiate this class
	}
}
