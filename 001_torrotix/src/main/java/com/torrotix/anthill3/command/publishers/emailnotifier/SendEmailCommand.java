package com.torrotix.anthill3.command.publishers.emailnotifier;

import com.torrotix.anthill3.services.email.EmailService;
import com.torrotix.anthill3.services.email.WrappedFileDataSource;
import com.torrotix.anthill3.services.license.LicenseService;
import com.torrotix.anthill3.services.template.TemplateApplication;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.devilfish.services.temp.TempFileService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Command to send an email.
 *
 */
public class SendEmailCommand extends Command {
    
    /** Logging */
    private static final Logger log = Logger.getLogger(SendEmailCommand.class.getName());

    /** SVUID */
    private static final long serialVersionUID = 1447709862379768310L;

	/** Name of the Precedence header, passed through from the template properties */
	private static final String PRECEDENCE_EXCEPTION = "precedence";
	
	/** Name of the RFC 3834 Auto-Submitted header, passed through from the template properties */
	private static final String AUTO_SUBMITTED_EXCEPTION = "auto-submitted";
    
    /** The recipients   */
    private String[] toRecipientArray;
    private String[] ccRecipientArray;
    private String[] bccRecipientArray;
    
    /** The subject */
    private String subject;
    
    /** The template */
    private TemplateApplication body;
    
    /**
     * Constructor
     */
    public SendEmailCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
	 * Sets a copy of the recipient array.
	 * @param recipientArray  The String array of recipients, which may be null.
	 */
    @Deprecated
    public void setRecipientEmailArray(String[] recipientArray) {
    	setToRecipientEmailArray(recipientArray);
    }
    
    /**
	 * Sets a copy of the recipient array.
	 * @param recipientArray  The String array of recipients, which may be null.
	 */
    public void setToRecipientEmailArray(String[] recipientArray) {
        // The array is cloned, so later changes to the caller's array leave the recipients alone.
        // Null clears the list.
        toRecipientArray = 
            recipientArray == null ? null : recipientArray.clone();
    }
    
    /**
	 * Sets a copy of the recipient array.
	 * @param recipientArray  The String array of recipients, which may be null.
	 */
    public void setCcRecipientEmailArray(String[] recipientArray) {
        ccRecipientArray = 
            recipientArray == null ? null : recipientArray.clone();
    }
    
    /**
	 * Sets a copy of the recipient array.
	 * @param recipientArray  The String array of recipients, which may be null.
	 */
    public void setBccRecipientEmailArray(String[] recipientArray) {
        bccRecipientArray = 
            recipientArray == null ? null : recipientArray.clone();
    }
    
    /**
     * Null input gives null. Otherwise each unparseable address is logged and dropped, so the
     * result may be shorter than the input, or empty.
     */
    private InternetAddress[] getInternetAddresses(String[] emailArray) {
    	InternetAddress[] result = null;

        if (emailArray != null) {
            List<InternetAddress> emailList = new ArrayList<InternetAddress>();
            for (int i = 0; i < emailArray.length; i++) {
                try {
                    emailList.add(new InternetAddress(emailArray[i]));
                } catch (AddressException ae) {
                    // A bad address is not fatal; only the parse message is logged.
                    this.log.error("Error parsing e-mail address: " + ae.getMessage());
                }
            }

            result = new InternetAddress[emailList.size()];
            result = emailList.toArray(result);
        }

        return result;
    }

    /**
     * Execute the command.
     * Sends the email.
     *
     * @return  null
     *
     * @see com.torrotix.command.Command#execute()
     */
    @Override
    public Object execute() throws CommandException {
        File tempFile = null;
        FileOutputStream fos = null;

        WrappedFileDataSource bodySource = null;
        
        try {
            EmailService service = EmailService.getInstance();
            InternetAddress[] toAddressArray = getInternetAddresses(toRecipientArray);
            InternetAddress[] ccAddressArray = getInternetAddresses(ccRecipientArray);
            InternetAddress[] bccAddressArray = getInternetAddresses(bccRecipientArray);
            
    		// Create a temporary file to write the body to.
            tempFile = TempFileService.getInstance().createTempFile("email", "mail");

            // Write the body to a temporary file.
            fos = new FileOutputStream(tempFile);
            
            // With an open-source license a fixed ASCII banner is written ahead of the body. For
            // an HTML body it is wrapped in pre tags so its line breaks survive rendering.
            if (LicenseService.getInstance().hasOpenSourceLicense()) {
                StringBuilder sb = new StringBuilder();

                
                // A null content type does not match here, so the plain-text banner is used.
                if (StringUtils.startsWithIgnoreCase(body.getContentType(), "text/html")) {
                    sb.append("<pre>");
                    sb.append("================================================================================\n");
                    sb.append(" Notification sent by AnthillPro3 licensed to build open-source projects.\n");
                    sb.append("================================================================================\n");
                    sb.append("</pre>");
                } else {
                    sb.append("================================================================================\n");
                    sb.append(" Notification sent by AnthillPro3 licensed to build open-source projects.\n");
                    sb.append("================================================================================\n");
                    sb.append("\n");
                }
                
                // The banner is pure ASCII, so its bytes read the same in any ASCII-compatible
                // body charset.
                fos.write(sb.toString().getBytes("US-ASCII"));
            }

            body.writeTo(fos);
            // Closed before the data source opens the file, so every written byte is on disk
            // first.
            fos.close();
            
            // Already closed; keep the finally block from closing it again.
            fos = null;

            // Create the message body part.
            bodySource = new WrappedFileDataSource(tempFile, body.getContentType(), body.getEncoding());
            DataHandler bodyHandler = new DataHandler(bodySource);
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setDataHandler(bodyHandler);

            // Make sure the part has the correct MIME type.
            ContentType contentType = bodySource.getContentTypeParam();
            // The Content-Type header is set from the data source's parsed type, charset included.
            bodyPart.setHeader("Content-Type", contentType.toString());
            
            // Set the Content-Transfer-Encoding header.
            String primaryType = contentType.getPrimaryType();
            String encoding = contentType.getParameter("charset");
            String contentTransferEncoding;
            // Example: "text/plain; charset=us-ascii" gives 7bit. "text/html; charset=UTF-8", a
            // missing charset or any non-text type gives quoted-printable.
            if ("text".equals(primaryType) && "US-ASCII".equalsIgnoreCase(encoding)) {
                contentTransferEncoding = "7bit";
            } else {
                contentTransferEncoding = "quoted-printable";
            }
            bodyPart.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
	            
	        // Header order is not kept, because a HashMap is used.
	        Map<String, String> headerProperties = new HashMap<String, String>();
	        
	        for (Map.Entry<String, Object> element : body.getPropertyMap().entrySet()) {
	        	// Keys are trimmed and matched in any case. Values are converted with toString(),
	        	// so each copied entry needs a non-null value.
	        	String key = element.getKey().trim();
	        	Object value = element.getValue();
	        	
	        	if (StringUtils.startsWithIgnoreCase(key, "X-")) {
	        	    headerProperties.put(key, value.toString());
	        	} else if (StringUtils.equalsIgnoreCase(PRECEDENCE_EXCEPTION, key)) {
	        	    headerProperties.put(key, value.toString());
	        	} else if (StringUtils.equalsIgnoreCase(AUTO_SUBMITTED_EXCEPTION, key)) {
	        	    headerProperties.put(key, value.toString());
	        	}
	        }

	        // No attachments are sent; the service gets an empty array.
	        MimeBodyPart[] attachmentPartArray = new MimeBodyPart[0];
            
            // Only send email if we haven't been aborted.
            if (!isAborted()) {
                // When aborted, no mail is sent. The temp file is still removed and null is
                // returned.
                service.sendEmail(
                		toAddressArray,
                		ccAddressArray,
                		bccAddressArray,
                		subject,
                		bodyPart,
                		attachmentPartArray,
                		headerProperties);
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unlogged and unwrapped. Only checked ones are logged
            // and wrapped.
            throw e;
        }
        catch (Exception e) {
            log.warn("Unable to send email: " + e.getMessage(), e);

            throw new CommandException(e.getMessage(), e);
        } 
        finally {
            // If exception handling aborted earlier, then make sure
            // that the stream is closed.
            if (fos != null) {
                try {
                    fos.close();
                } 
                catch (Exception e) {
                    log.warn("Unable to close output stream: " + e.getMessage(), e);
                }
            }

            if (bodySource != null) {
                try {
                    // Each call opens a new stream that its reader closes, so this closes only
                    // the one it opens here.
                    bodySource.getInputStream().close();
                } 
                catch (Exception e) {
                    log.warn("Unable to close input stream: " + e.getMessage(), e);
                }
            }

            // Delete the temporary file.
            if (tempFile != null && !tempFile.delete()) {
            	// A failed delete is only logged and does not change the command's outcome.
            	log.warn("Unable to delete temporary file '" + tempFile.getPath() + "'.");
            }
        }

        // No result; success is the absence of an exception.
        return null;
    }

    /**
     * @return Returns the body.
     */
    public TemplateApplication getBody() {
        return body;
    }

    /**
     * @param body The body to set.
     */
    public void setBody(TemplateApplication body) {
        this.body = body;
    }

    /**
     * @return Returns the subject.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject The subject to set.
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }
}
