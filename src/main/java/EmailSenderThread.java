/*
 * Builds one plain-text UTF-8 mail from the subject and body set before run, reads the server,
 * port, sender and recipients from DataStore when it runs, and sends it, logging every outcome
 * through DVScheduler.log rather than throwing.
 */
import java.util.Date;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail to the addresses of the email settings.
 */
class EmailSenderThread implements Runnable {

	private String m_subject = "";
	private String m_body = "";

	public void setSubject(String s) {
		m_subject = s;
	}

	public void setBody(String s) {
		m_body = s;
	}

	/**
	 * Sends through the SMTP server of email.server and email.port, from email.from, to the
	 * comma-separated list of email.to.
	 */
	public void run() {
		DataStore store = DataStore.getInstance();
		String server = store.getProperty("email.server", "");
		String to = store.getProperty("email.to", "");
		// Without a server or a recipient there is nothing to send to, so it logs the subject and
		// returns before a session is made.
		if (server.isEmpty() || to.isEmpty()) {
			DVScheduler.log("Email not sent, email.server or email.to is not set: " + m_subject);
			return;
		}
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", server);
			props.put("mail.smtp.port", store.getProperty("email.port", "25"));
			Session session = Session.getInstance(props);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(store.getProperty("email.from", "")));
			// The comma-separated list is split into separate recipients, so "a@x, b@y" gives two
			// TO addresses; a malformed list throws into the catch below.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(m_subject, "UTF-8");
			message.setText(m_body, "UTF-8");
			message.setSentDate(new Date());
			Transport.send(message);
			DVScheduler.log("Email sent: " + m_subject);
		}
		catch (Exception e) {
			// Runnable.run cannot throw checked exceptions, so any failure in addressing,
			// connecting or sending is only logged with the subject.
			DVScheduler.log("Error sending email (" + m_subject + "): " + e);
		}
	}
}
