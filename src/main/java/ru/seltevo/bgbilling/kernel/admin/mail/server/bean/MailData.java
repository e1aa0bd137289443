/*
 * Holds one outgoing mail: sender, recipient string, subject, reply-to addresses, contract and
 * module ids, and a MIME multipart body built from text and binary parts. Each added part is also
 * stored in map under a caller-chosen key, so getMimeBodyPart can fetch it again. Setters and add
 * methods return this for chaining, and toMailDto reduces the object to its mail key.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.admin.mail.common.dto.MailDto;
import ru.seltevo.common.model.ContractId;

public class MailData
	extends ContractId
{
	/**
	 * Identifies the template; it is fixed at construction and used as both key and title in
	 * toMailDto.
	 */
	private final String mailKey;

	private int moduleId;

	private String fromAddress = null;
	private String fromName = null;

	private String recipients;
	private String subject;

	private Address[] replyTo = null;
	private Multipart multipart = new MimeMultipart();

	/**
	 * Used for lookup by caller key only; the order of parts in the message is kept by multipart.
	 */
	protected Map<String, MimeBodyPart> map;

	public MailData( String mailKey )
	{
		this.map = new HashMap<>();
		this.mailKey = mailKey;
	}

	public MailData addPart( final String key, String disposition, final String contentType, final String fileName, final byte[] content )
		throws MessagingException, UnsupportedEncodingException
	{
		// The anonymous DataSource serves the byte array for reading only; getOutputStream returns
		// null, so the data cannot be written back through it.
		DataSource dataSource = new DataSource()
		{
			@Override
			public String getContentType()
			{
				return (contentType != null ? contentType : "application/octet-stream");
			}

			@Override
			public InputStream getInputStream()
				throws IOException
			{
				return new ByteArrayInputStream( content );
			}

			@Override
			public String getName()
			{
				return fileName;
			}

			@Override
			public OutputStream getOutputStream()
				throws IOException
			{
				return null;
			}
		};

		MimeBodyPart attach = new MimeBodyPart();
		// content must not be null, because its length is read here for the Content-Length header;
		// for example, 1024 bytes give the value "1024".
		attach.setHeader( "Content-Length", String.valueOf( content.length ) );
		attach.setDataHandler( new DataHandler( dataSource ) );
		// The file name is encoded as a base64 ("B") encoded word in UTF-8, so non-ASCII names
		// survive in MIME headers.
		attach.setFileName( MimeUtility.encodeText( fileName, "utf-8", "B" ) );

		if (disposition != null)
		{
			// Only the exact values "attachment" and "inline" are applied; any other value leaves
			// the disposition unset.
			if ("attachment".equals(disposition) || "inline".equals(disposition))
				attach.setDisposition(disposition);
		}

		multipart.addBodyPart( attach );
		// Reusing a key replaces only the lookup entry; the earlier part stays in the multipart.
		map.put( key, attach );

		return this;
	}

	public MailData addTextPart( final String key, final String text )
		throws MessagingException
	{
		return addTextPart(key, text, null);
	}

	public MailData addTextPart( final String key, final String text, final String contentType )
		throws MessagingException
	{
		MimeBodyPart mimeBodyPart = new MimeBodyPart();

		// setText sets a plain-text type, which the next line overwrites with the given content
		// type; for HTML, pass for example "text/html; charset=utf-8".
		mimeBodyPart.setText( text, "utf-8" );
		mimeBodyPart.setHeader( "Content-Type", contentType != null ? contentType : "text/plain; charset=utf-8;" );

		// Text parts are inserted at index 0, so adding text A, then a file, then text B gives the
		// order B, A, file.
		multipart.addBodyPart( mimeBodyPart, 0 );
		map.put( key, mimeBodyPart );

		return this;
	}

	public String getFromAddress()
	{
		return fromAddress;
	}

	public String getFromName()
	{
		return fromName;
	}

	public String getMailKey()
	{
		return mailKey;
	}

	public MimeBodyPart getMimeBodyPart(String key)
	{
		return map.get(key);
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public Multipart getMultipart()
	{
		return multipart;
	}

	public String getRecipients()
	{
		return recipients;
	}

	public Address[] getReplyTo()
	{
		return replyTo;
	}

	public String getSubject()
	{
		return subject;
	}

	@Override
	public MailData setContractId(int contractId)
	{
		super.setContractId(contractId);
		return this;
	}

	public MailData setFromAddress(String fromAddress)
	{
		this.fromAddress = fromAddress;
		return this;
	}

	public MailData setFromName(String fromName)
	{
		this.fromName = fromName;
		return this;
	}

	public MailData setModuleId(int moduleId)
	{
		this.moduleId = moduleId;
		return this;
	}

	public MailData setMultipart(Multipart multipart)
	{
		// Parts stored in map before this call stay reachable through getMimeBodyPart even though
		// they are not in the new multipart.
		this.multipart = multipart;
		return this;
	}

	public MailData setRecipients(String recipients)
	{
		this.recipients = recipients;
		return this;
	}

	public MailData setReplyTo(Address[] replyTo)
	{
		this.replyTo = replyTo;
		return this;
	}

	public MailData setSubject(String subject)
	{
		this.subject = subject;
		return this;
	}

	public MailDto toMailDto()
	{
		MailDto dto = new MailDto();
		// The mail key serves as both key and title.
		dto.setKey(mailKey);
		dto.setTitle(mailKey);
		return dto;
	}
}
