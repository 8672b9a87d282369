/*
 * Sends SMTP mail through JavaMail, using a mail server configuration restored from persistence.
 * start must run before getInstance. It restores the configuration, commits the caller's current
 * unit of work, creates the single instance and registers a factory listener, so that a later
 * stored configuration replaces the server and drops the cached Session. sendEmail builds that
 * Session lazily from the current configuration, assembles a MimeMessage with recipients, headers
 * and either one body or a multipart with attachments, and hands it to Transport. stop unregisters
 * the listener and clears the instance, so getInstance throws again until the next start.
 */
package com.torrotix.anthill3.services.email;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEvent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.singleton.mailserver.MailServer;
import com.torrotix.anthill3.domain.singleton.mailserver.MailServerFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.ServiceException;
import com.torrotix.anthill3.services.ServiceLifecycleException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class EmailService {

    /**
     * Default logger.
     */
    private static final Logger log = Logger.getLogger(EmailService.class.getName());

    /**
     * Assigned only by start and set to null by stop; getInstance turns a null here into a
     * ServiceException.
     */
    private static EmailService instance = null;
    /**
     * Kept so that stop can remove the same listener object that start registered on the
     * MailServerFactory.
     */
    private static PersistentFactoryEventListener listener = null;

    /**
     * Uses the class lock shared with start and stop, so a caller that arrives during start waits
     * until the instance is fully set up.
     */
    public static synchronized EmailService getInstance() {
        if (instance == null) {
            throw new ServiceException("The EmailService instance appears to be null, please consider calling the start method first.");
        }

        return instance;
    }

    public static synchronized void start()
        throws ServiceLifecycleException {

        try {
            // Restore mail server configuration
            MailServerFactory factory = MailServerFactory.getInstance();
            // The restore runs inside the caller's current unit of work, and that unit of work is
            // committed only after a configuration was found.
            UnitOfWork uow = UnitOfWork.getCurrent();

            MailServer server = factory.restore();
            // A missing configuration aborts start before anything is committed or assigned,
            // leaving getInstance still failing.
            if (server == null) {
                throw new ServiceLifecycleException("Did not find a Mail Server configuration.");
            }
            uow.commit();

            // The instance exists before the listener is registered, and the listener reads the
            // static field when an event fires rather than capturing it.
            instance = new EmailService(server);

            listener = new PersistentFactoryEventListener() {
                public void persistentStored(final PersistentFactoryEvent event)
                    throws Exception {

                    Persistent persistent = event.getPersistent();

                    // Any persistent stored through the factory reaches this callback; only
                    // MailServer objects and their subclasses are acted on.
                    if (MailServer.class.isAssignableFrom(persistent.getClass())) {
                        MailServer state = (MailServer) persistent;
                        // Replaces the server and clears the cached Session, so the next send
                        // rebuilds its properties from the new host, port, TLS flag, user name and
                        // timeout.
                        instance.setMailServerState(state);
                    }
                }

                // Deletions are ignored, and the service keeps using its last configuration.
                public void persistentDeleted(final PersistentFactoryEvent event)
                    throws Exception {
                }
            };
            factory.addPersistentFactoryEventListener(listener);
        }
        catch (PersistenceException e) {
            // A failure from the restore or the commit is logged and then rethrown wrapped as a
            // lifecycle failure.
            EmailService.log.error(e.getMessage(), e);
            throw new ServiceLifecycleException(e);
        }
    }

    public static synchronized void stop() {
        if (listener != null) {
            MailServerFactory.getInstance().removePersistentFactoryEventListener(listener);
        }
        instance = null;
    }

    /**
     * Built on the first send and reused afterwards; null means the next send builds a new one.
     * Both sendEmail and setMailServerState hold the instance lock while touching it.
     */
    protected Session session;
    protected MailServer server;

    private EmailService(MailServer server) {
        this.server = server;
    }

    /**
     * Synchronized so that the authenticator callback reads the server under the same lock that
     * setMailServerState uses.
     */
    private synchronized MailServer getServer() {
        return server;
    }

    protected synchronized void setMailServerState(MailServer server) {
        this.server = server;
        this.session = null;
    }

    public synchronized void sendEmail(InternetAddress[] toRecipientArray,
            String subject,
            MimeBodyPart body)
            throws AnthillException {
        // Sends to TO recipients only, with no CC, BCC or attachments. It passes an empty map
        // rather than null because the full overload iterates headerProperties without a null
        // check.
        sendEmail(toRecipientArray, null, null, subject, body, null, new HashMap());
    }

    /**
     * Synchronized per instance, so sends are serialized and the Session is never built twice at
     * once. headerProperties must be a non-null map of String to String.
     */
    public synchronized void sendEmail(InternetAddress[] toRecipientArray,
            InternetAddress[] ccRecipientArray,
            InternetAddress[] bccRecipientArray,
            String subject,
            MimeBodyPart body,
            MimeBodyPart [] attachmentArray,
            Map headerProperties) throws AnthillException {

        try {

            boolean toRecipientsExist = (toRecipientArray != null) && (toRecipientArray.length > 0);
            boolean ccRecipientsExist = (ccRecipientArray != null) && (ccRecipientArray.length > 0);
            boolean bccRecipientsExist = (bccRecipientArray != null) && (bccRecipientArray.length > 0);

            // When all three arrays are null or empty, the method only logs and returns, with no
            // error and no connection.
            if (!toRecipientsExist && !ccRecipientsExist && !bccRecipientsExist) {
                EmailService.log.info("Email not sent. No recipients.");
            }
            else {
                log.debug("sendEmail() smtp.host: " + server.getHost());
                log.debug("sendEmail() smtp.port: " + server.getPort());
                log.debug("sendEmail() smtp.usetls: " + server.isUseTls());
                log.debug("sendEmail() smtp.auth: " + (server.getUserName() != null && server.getPassword() != null));

                Authenticator authenticator = null;
                // An authenticator is made on every call, but it is only used when the Session is
                // built. The mail.smtp.auth property is decided separately below, by a non-blank
                // user name alone.
                if (server.getUserName() != null && server.getPassword() != null) {
                    authenticator = new SimpleAuthenticator();
                }
                if (session == null) {

                    Properties props = new Properties();

                    props.setProperty("mail.transport.protocol", "smtp");
                    props.setProperty("mail.smtp.host", server.getHost());

                    props.setProperty("mail.smtp.timeout", "60000");
                    props.setProperty("mail.smtp.connectiontimeout", "60000");

                    if (server.isUseTls()) {
                        props.setProperty("mail.smtp.starttls.enable", "true");
                    }

                    if (server.getUserName() != null && server.getUserName().trim().length() > 0) {
                        props.setProperty("mail.smtp.auth", "true");
                    }

                    int port = server.getPort();

                    // A port of zero or below falls back to the standard SMTP port 25; for
                    // example, 587 is kept as it is.
                    if (port <= 0) {
                        port = 25;
                    }

                    props.setProperty("mail.smtp.port", String.valueOf(port));

                    // With sendpartial, JavaMail still delivers to the valid addresses when some
                    // are rejected, and then reports the partial failure as a SendFailedException.
                    props.setProperty("mail.smtp.sendpartial", "true");

                    // override the timeouts with the configured value
                    int timeout = server.getTimeout() * 1000; // timeout is in seconds
                    // The configured timeout is in seconds and is stored in milliseconds; for
                    // example, 30 becomes "30000". A negative value such as -5 gives -5000, which
                    // is clamped to "0" (no timeout in JavaMail). Both connect and read timeouts
                    // take this value.
                    if (timeout < 0) {
                        timeout = 0;
                    }
                    String timeoutStr = String.valueOf(timeout);
                    props.setProperty("mail.smtp.connectiontimeout", timeoutStr);
                    props.setProperty("mail.smtp.timeout", timeoutStr);

                    // Session.getInstance makes a private session from these properties, not the
                    // shared default. It stays cached until the configuration changes.
                    session = Session.getInstance(props, authenticator);
                }

                MimeMessage message = new MimeMessage(session);
                // The sender is read from the current configuration on every send. An unparseable
                // address throws a MessagingException, which surfaces as an AnthillException.
                message.setFrom(new InternetAddress(server.getSender()));
                log.debug("sendEmail() from: " + server.getSender());

                if (toRecipientsExist) {
                    log.debug("sendEmail() to: " +  Arrays.asList(toRecipientArray));
                    message.addRecipients(Message.RecipientType.TO, toRecipientArray);
                }

                if (ccRecipientsExist) {
                    log.debug("sendEmail() cc: " + Arrays.asList(ccRecipientArray));
                    message.addRecipients(Message.RecipientType.CC, ccRecipientArray);
                }

                if (bccRecipientsExist) {
                    log.debug("sendEmail() bcc: " + Arrays.asList(bccRecipientArray));
                    message.addRecipients(Message.RecipientType.BCC, bccRecipientArray);
                }

                message.setSubject(subject);
                // X-Mailer is set before the caller's headers, so a header-map entry with the same
                // name overrides it.
                message.setHeader("X-Mailer", "Anthill3");
                message.setSentDate(new Date());

                // Set all the header properties
                Set entrySet = headerProperties.entrySet();
                Iterator it = entrySet.iterator();
                while (it.hasNext()) {
                    // Keys and values are cast to String; any other type throws
                    // ClassCastException, which the MessagingException handler does not catch.
                    Map.Entry entry = (Map.Entry) it.next();
                    String propName = (String) entry.getKey();
                    String propValue = (String) entry.getValue();
                    message.setHeader(propName, propValue);
                }

                // Create the message
                if (attachmentArray != null && attachmentArray.length > 0) {
                    // The body becomes the first part. Each attachment part passed in is marked
                    // with attachment disposition before it is added, which changes the caller's
                    // objects.
                    MimeMultipart multipart  = new MimeMultipart();

                    multipart.addBodyPart(body);

                    MimeBodyPart part;
                    for (int i = 0; i < attachmentArray.length; i++) {
                        part = attachmentArray[i];
                        part.setDisposition(Part.ATTACHMENT);
                        multipart.addBodyPart(part);
                    }

                    message.setContent(multipart);
                }
                else {
                    // Without attachments, the body's content and its Content-Type and
                    // Content-Transfer-Encoding headers are copied onto the message itself, so it
                    // goes out as a single-part message rather than a multipart.
                    message.setDataHandler(body.getDataHandler());
                    String contentType = body.getHeader("Content-Type", null);
                    String contentTransferEncoding = body.getHeader("Content-Transfer-Encoding", null);
                    message.setHeader("Content-Type", contentType);
                    message.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
                }

                // Transport.send opens a connection for this message, using the Session's host,
                // port, TLS and timeout properties.
                Transport.send(message);
            }
        }
        catch (MessagingException e) {
            throw new AnthillException("Error sending email: " + e.getMessage(), e);
        }
    }

    /**
     * Asked for credentials by JavaMail during the send. It reads them through getServer at that
     * moment, so it uses the current configuration rather than the one present when the Session
     * was built.
     */
    private class SimpleAuthenticator extends Authenticator {
        protected PasswordAuthentication getPasswordAuthentication() {
            MailServer server = getServer();
            String username = server.getUserName();
            String password = server.getPassword();
            return new PasswordAuthentication(username, password);
        }
    }
}
