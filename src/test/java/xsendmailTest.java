/*
 * Runs xsendmail against an in-process GreenMail server that accepts SMTP and SMTPS. Before each
 * test it writes the subject, body and address list under a temporary root, each test writes
 * XSendMail.ini through ini, then checks the received messages and the send and system logs. All
 * files are Windows-31J with CRLF line ends, and their backslashed names lie flat in the root.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

class xsendmailTest {

  static final String SUBJECT = "件名のテスト";
  static final String BODY = "本文の一行目\n二行目\n";

  @TempDir File dir;
  String root;
  GreenMail mail;

  @BeforeEach void start() throws Exception {
    mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] {ServerSetupTest.SMTP, ServerSetupTest.SMTPS}));
    // Login "sender" with password "secret" is what the authenticating tests must present.
    mail.setUser("sender@example.com", "sender", "secret");
    mail.start();
    root = dir.getPath() + "/";
    // Two subject lines; the tests expect the second, SUBJECT, to be used.
    write("mail\\Subject-0.txt", "古い件名\r\n" + SUBJECT + "\r\n");
    write("mail\\Body-0.txt", BODY.replace("\n", "\r\n"));
    // Each line is address,group: group 1 holds a and d, b is group 2, c has no group and the
    // blank line is no entry.
    write("mail\\list.txt", "a@example.com,1\r\nb@example.com,2\r\n\r\nc@example.com\r\nd@example.com,1\r\n");
  }

  // The program keeps its JavaMail settings in the system properties, which the default Session shares.
  @AfterEach void stop() {
    mail.stop();
    clearMailProperties();
  }

  static void clearMailProperties() {
    System.getProperties().keySet().removeIf(k -> k.toString().startsWith("mail."));
  }

  void write(String name, String text) throws Exception {
    Files.write(new File(root + name).toPath(), text.getBytes("Windows-31J"));
  }

  // The given settings come first, so they win over the defaults after them.
  void ini(String settings) throws Exception {
    write("mail\\XSendMail.ini", settings + "\r\nSMTPServer=" + mail.getSmtp().getBindTo()
        + "\r\n送信元メールアドレス=sender@example.com\r\n送信元名称=送信者\r\nSMTPPORT=" + mail.getSmtp().getPort() + "\r\n");
  }

  // The daily logs of one kind ("syslog" or "sendlog") under the root.
  String log(String kind) throws Exception {
    String text = "";
    // listFiles gives no set order, so callers only test for contained lines.
    for (File f : dir.listFiles((d, n) -> n.startsWith(kind + "\\mail\\") && n.endsWith(".txt"))) {
      text += new String(Files.readAllBytes(f.toPath()), "Windows-31J");
    }
    return text;
  }

  @Test void smtpSendsPlainMailToEachMemberOfTheGroup() throws Exception {
    ini("SMTP=SMTP\r\nSMTPPWD=secret");
    // Arguments are the root with trailing slash, the group to send to and "0" for plain text.
    xsendmail.main(new String[] {root, "1", "0"});

    MimeMessage[] got = mail.getReceivedMessages();
    assertEquals(2, got.length);
    assertEquals("a@example.com", got[0].getAllRecipients()[0].toString());
    assertEquals("d@example.com", got[1].getAllRecipients()[0].toString());
    assertEquals(SUBJECT, got[0].getSubject());
    // The pattern allows any spacing after the semicolon, e.g. "text/plain; charset=ISO-2022-JP".
    assertTrue(got[0].getContentType().toLowerCase().matches("text/plain;\\s*charset=iso-2022-jp"), got[0].getContentType());
    assertEquals(BODY.trim(), got[0].getContent().toString().replace("\r\n", "\n").trim());

    String sent = log("sendlog");
    // Four lines, one per non-blank list line: a and d succeed, b and c are logged as not
    // targeted.
    assertEquals(4, sent.split("\n").length);
    for (String line : new String[] {"(成功)a@example.com", "(対象外)b@example.com", "(対象外)c@example.com", "(成功)d@example.com"}) {
      assertTrue(sent.contains(line), line);
    }
    String sys = log("syslog");
    assertTrue(sys.contains("XSendMail.Classの起動") && sys.contains("送信対象グループ->1") && sys.contains("XSendMail.Classの終了"), sys);
    assertTrue(sys.contains("SmtpType->SMTP") && sys.contains("SmtpFromName->送信者"), sys);
    // The SMTPPWD value must never reach the system log.
    assertFalse(sys.contains("secret"), sys);
  }

  @Test void htmlSendsTextAndHtmlAlternatives() throws Exception {
    ini("SMTP=SMTP");
    write("mail\\list.txt", "a@example.com,1\r\n");
    xsendmail.main(new String[] {root, "1", "1"});

    MimeMessage[] got = mail.getReceivedMessages();
    assertEquals(1, got.length);
    assertTrue(got[0].getContentType().startsWith("multipart/alternative"), got[0].getContentType());
    MimeMultipart parts = (MimeMultipart) got[0].getContent();
    assertEquals(2, parts.getCount());
    assertTrue(parts.getBodyPart(0).isMimeType("text/plain"));
    assertTrue(parts.getBodyPart(1).isMimeType("text/html"));
    // The HTML part must carry the body text itself, after the same CRLF and trim normalising.
    assertEquals(BODY.trim(), parts.getBodyPart(1).getContent().toString().replace("\r\n", "\n").trim());
  }

  // Mode 2 goes over smtps, which the system properties point at GreenMail's SMTPS port;
  // the others go over smtp at SMTPPORT.
  @Test void submissionAuthenticatesInEachSslMode() throws Exception {
    write("mail\\list.txt", "a@example.com,1\r\n");
    String[] modes = {"", "1", "2"};
    for (int i = 0; i < modes.length; i++) {
      // Properties left by the previous run would otherwise carry into this one, so they are
      // cleared and the SMTPS port and trust are set again.
      clearMailProperties();
      System.setProperty("mail.smtps.port", String.valueOf(mail.getSmtps().getPort()));
      System.setProperty("mail.smtps.ssl.trust", "*");
      ini("SMTP=Submission\r\nSMTPID=sender\r\nSMTPPWD=secret\r\nSMTPSSL=" + modes[i]);
      xsendmail.main(new String[] {root, "1", "0"});
      // GreenMail keeps earlier messages, so after run i the count is i + 1.
      assertEquals(i + 1, mail.getReceivedMessages().length, "SMTPSSL=" + modes[i] + "\n" + log("syslog"));
    }
    assertFalse(log("sendlog").contains("(失敗)"));
  }

  @Test void failedSendIsLoggedAndTheNextAddressIsTried() throws Exception {
    // A wrong password makes each authenticated send fail.
    ini("SMTP=Submission\r\nSMTPID=sender\r\nSMTPPWD=wrong");
    xsendmail.main(new String[] {root, "1", "0"});

    assertEquals(0, mail.getReceivedMessages().length);
    String sent = log("sendlog");
    // Both group 1 addresses fail in turn, showing one failure does not end the run.
    assertTrue(sent.contains("(失敗)a@example.com") && sent.contains("(失敗)d@example.com"), sent);
    assertTrue(log("syslog").contains("sendMail() Exception"));
  }
}
