/*
 * Builds an HTML mail through chained calls and sends it with JavaMail. While a MailTrap is set,
 * the mail is stored in the trap instead of sent. The single static trap is guarded by the
 * Mail.class lock, and each trap's list is guarded by that trap's own lock. trap installs a new
 * trap in place of any earlier one, and releaseTrap clears it only while it is still the current
 * one.
 */
package im.common.communication;

import im.common.Ensure;
import im.common.Result;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A mail, sent through SMTP. The session comes from the system properties, so -Dmail.smtp.host and -Dmail.smtp.port
 * point it at a server (localhost:25 when they are not given).
 */
public class Mail {
	/** While a trap is set, mails are kept in it instead of sent. */
	public static class MailTrap {
		private final List<Mail> _mails = new ArrayList<>();

		public synchronized int count() {
			return _mails.size();
		}

		public synchronized Mail first() {
			// With nothing trapped yet, get(0) on the empty list throws IndexOutOfBoundsException.
			return Ensure.notNull(_mails.get(0));
		}

		public void releaseTrap() {
			synchronized (Mail.class) {
				// The identity check keeps an older trap from clearing a newer one that replaced
				// it.
				if (_trap == this) {
					_trap = null;
				}
			}
		}
	}

	@Nullable
	private static MailTrap _trap;

	public static Mail from(String sender) {
		return new Mail(sender);
	}

	public static MailTrap trap() {
		synchronized (Mail.class) {
			MailTrap trap = new MailTrap();
			// A second call replaces the first trap, which then receives no further mails.
			_trap = trap;
			return trap;
		}
	}

	private String _body = "";
	private final String _sender;
	private String _subject = "";
	@Nullable
	public String target;

	private Mail(String sender) {
		_sender = sender;
	}

	public Mail body(String html) {
		_body = html;
		return this;
	}

	public Result sendHtml() {
		MailTrap trap;
		synchronized (Mail.class) {
			// The trap is read under the class lock and filled under its own lock, so the two
			// locks are never held together.
			trap = _trap;
		}
		if (trap != null) {
			synchronized (trap) {
				trap._mails.add(this);
			}
			return Result.success();
		}

		try {
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom(new InternetAddress(_sender));
			// InternetAddress.parse takes a comma-separated list, so target may name several
			// recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(Ensure.notNull("target", target)));
			message.setSubject(_subject);
			// The body always goes out as HTML in UTF-8, whatever it holds.
			message.setContent(_body, "text/html; charset=utf-8");
			Transport.send(message);
			return Result.success();
		} catch (Exception theException) {
			// Any Exception, from parsing an address to the SMTP send, comes back as a failed
			// Result instead of propagating.
			return Result.failureWithLog("Failed to mail " + target + " about " + _subject + ": " + theException);
		}
	}

	public Mail subject(String subject) {
		_subject = subject;
		return this;
	}

	public Mail to(String recipient) {
		target = recipient;
		return this;
	}
}
