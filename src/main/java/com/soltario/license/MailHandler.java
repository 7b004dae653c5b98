package com.soltario.license;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * MailHandler sends plain-text e-mails through a minimal SMTP dialogue.
 */
public class MailHandler {
	private static final String REPLY_PREFIX_354 = "354";
	private static final String REPLY_PREFIX_251 = "251";
	private static final String REPLY_PREFIX_250 = "250";
	static String CRLF = "\r\n";
	DataInputStream dis;
	DataOutputStream dos;
	Socket s;
	/**
	 * Reused by every recv, so one instance serves one conversation at a time.
	 */
	StringBuffer buff = new StringBuffer();

	void send (String s) throws IOException, UnsupportedEncodingException {
		// Each line is sent as ASCII bytes followed by CRLF.
		dos.write ( (s+CRLF).getBytes ("ASCII"));
	}

	/**
	 * Returns one line without its CRLF; the lines of a multi-line reply ("250-...") before its last
	 * are skipped. A CR followed by another byte is dropped and that byte is kept. End of stream
	 * throws EOFException.
	 */
	String recv () throws IOException {
		int state=0;
		buff.setLength(0);

		while (true) {
			int i = dis.readUnsignedByte();

			switch (state) {
				case 0:
					if (i == '\r') state=1;
					else
						buff.append ( (char)i);
					break;
				case 1:
					if (i=='\n') {
						if (buff.length() < 4 || buff.charAt(3) != '-') return buff.toString();
						buff.setLength(0);
					}
					else
						buff.append ( (char)i);
					state=0;
			}
		}
	}

	/**
	 * Sends a single message to one recipient.
	 * @param smtpServer SMTP server host
	 * @param smtpPort SMTP server port
	 * @param sender sender address
	 * @param recipient recipient address
	 * @param subject message subject
	 * @param message message body
	 * @throws Exception if the server replies unexpectedly or the connection fails
	 */
	public void sendMail(String smtpServer, int smtpPort, String sender, String recipient, String subject, String message) 
	throws Exception {
		try 
		{
			s = new Socket (smtpServer, smtpPort);
			dos = new DataOutputStream (s.getOutputStream());
			dis = new DataInputStream (s.getInputStream());

			// The server greeting is read but not checked.
			String reply = recv();
			
			send ("HELO "+sender);
			dos.flush();
			reply = recv();
			if (!reply.startsWith (REPLY_PREFIX_250))
				throw new IOException ("Unexpected SMtP reply "+reply);
			
			send ("MAIL FROM:"+ sender);
			dos.flush();
			reply = recv();
			if (!reply.startsWith (REPLY_PREFIX_250))
				throw new IOException ("Unexpected SMtP reply "+reply);

			send ("RCPT TO:"+ recipient);
			dos.flush();
			reply = recv();
			// 251 is also accepted for the recipient.
			if (!reply.startsWith (REPLY_PREFIX_250) && !reply.startsWith (REPLY_PREFIX_251))
				throw new IOException ("Unexpected SMtP reply "+reply);
			
			send ("DATA");
			dos.flush();
			reply = recv();
			if (!reply.startsWith (REPLY_PREFIX_354))
				throw new IOException ("Unexpected SMtP reply "+reply);
			
			send ("From: "+ sender);
			send ("To: "+recipient);
			send ("Subject: "+ subject);
			// The empty line separates the headers from the body.
			send ("");
			// A period that begins a line is doubled, as the server drops the first one.
			send (message.replaceAll ("(?m)^\\.", ".."));
			send ("");
			// A line holding only "." ends the DATA section.
			send (".");
			dos.flush();

			reply = recv();
			if (!reply.startsWith (REPLY_PREFIX_250))
				throw new IOException ("Unexpected SMtP reply "+reply);

			send ("QUIT");
			// The QUIT reply is read but not checked.
			reply = recv();

			dos.close();
			dis.close();
		} 
		catch(IOException | RuntimeException e) 
		{
            Logger.getLogger(getClass()).error(e);
			try 
			{
			    // Both are null when the connection was never made.
			    if (dos != null) dos.close();
			    if (dis != null) dis.close();
			}
			catch(Exception e2) 
			{
	            Logger.getLogger(getClass()).error(e2);
			}
            throw e;
		} 
	}
}
