/*
 * Sends one prepared mail to every address in a list that belongs to the group given on the
 * command line, and logs each step. The first argument is a root prefix that is joined directly to
 * backslash-separated subpaths, so it needs a trailing separator. sndMailMain reads the subject,
 * body and recipient list under the mail directory once, and sndMail builds and sends one message
 * per matching address, reading XSendMail.ini again each time. Run events go to daily files under
 * syslog\mail and per-address outcomes to files under sendlog\mail.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class xsendmail {

  /**
   * The third argument "1" sends the body as both plain text and HTML, and any other value sends
   * plain text only.
   */
  public static void main (String[] argv) throws Exception {

    /*------------------------------
     * 引数取得
     *------------------------------*/
    //ファイルパス
  	String rootPath = argv[0];
    // An argument is never null, so this check never fires. A missing argument throws
    // ArrayIndexOutOfBoundsException before reaching here.
    if (rootPath == null) System.exit(0);
    //送信対象グループ
  	String groupNo = argv[1];
    if (groupNo == null) System.exit(0);
    //本文HTMLフラグ
  	String html = argv[2];
    if (html == null) System.exit(0);
    //ログ出力
    syslog(rootPath,"XSendMail.Classの起動");
    syslog(rootPath,"送信対象グループ->" + groupNo);

    // sndMailMain catches and logs its own exceptions, so the end-of-run entry is written after a
    // failure as well.
    try {

    	//メール送信処理
    	sndMailMain(rootPath,groupNo,html);

    }
 	  catch (Exception e){
		  syslog(rootPath,"異常検出");
	  }
 	  syslog(rootPath,"XSendMail.Classの終了");
  }

  /********************************
   * メール送信処理                                   *
   ********************************/

  public static void sndMailMain(final String filePath,final String wkGroupNo,final String html) {

	  // Any exception here, such as a missing input file, ends the whole run: it is logged at the
	  // end of this method, and list entries not yet reached get no mail and no send-log line.
	  try{

		  //------------------------------
		  //件名、本文取得
		  //------------------------------
		  //件名文字列
      String subjStr = "";
      //本文文字列
      String textStr = "";
      //件名ファイル取込み(最終行を件名とする)
		  FileInputStream fis = new FileInputStream(filePath + "mail" + "\\" + "Subject-0.txt");
		  InputStreamReader ir = new InputStreamReader(fis,"Windows-31J");
		  BufferedReader br = new BufferedReader(ir);
		  String buffer;
		  // Each line overwrites the previous one, so only the last line becomes the subject, and
		  // an empty file gives an empty subject.
		  while((buffer = br.readLine()) != null){
			  subjStr = buffer;
		  }
		  br.close();
		  ir.close();
		  fis.close();
		  //本文ファイル取込み
		  fis = new FileInputStream(filePath + "mail" + "\\" + "Body-0.txt");
		  ir = new InputStreamReader(fis,"Windows-31J");
		  br = new BufferedReader(ir);
		  while((buffer = br.readLine()) != null){
			  // readLine strips line terminators, so each line is rejoined with a single newline,
			  // including after the last line.
			  textStr += buffer + "\n";
		  }
		  br.close();
		  ir.close();
		  fis.close();

	   //------------------------------
	   //INIファイルより設定情報取得
	   //------------------------------
	   //SMTPサーバURL名
	   String SmtpServer = getIniFile(filePath,"SMTPServer");
	   //マシン名称
	   String SmtpClient = getIniFile(filePath,"クライアント名称");
	   //送信元アドレス
	   String SmtpFromAddr = getIniFile(filePath,"送信元メールアドレス");
	   //送信元名称
	   String SmtpFromName = getIniFile(filePath,"送信元名称");
	   //通信タイプ(SMTP/Submission)
	   String SmtpType = getIniFile(filePath,"SMTP");
	   //SMTP-ID(SMTP-AUTH用)
	   String SmtpId = getIniFile(filePath,"SMTPID");
	   //SMTP-Password(SMTP-AUTH用)
	   String SmtpPwd = getIniFile(filePath,"SMTPPWD");
	   //SMTPポート(Submission用)
	   String SmtpPort = getIniFile(filePath,"SMTPPORT");
	   //確認表示
	   syslog(filePath,"SmtpServer->" + SmtpServer);
     // These values are only written to the log here, since sndMail reads the ini file again for
     // each recipient. The password is not logged.
     syslog(filePath,"SmtpClient->" + SmtpClient);
     syslog(filePath,"SmtpFromAddr->" + SmtpFromAddr);
     syslog(filePath,"SmtpFromName->" + SmtpFromName);
     syslog(filePath,"SmtpType->" + SmtpType);
     syslog(filePath,"SmtpId->" + SmtpId);
     syslog(filePath,"SmtpPort(SubMission)->" + SmtpPort);

	   //------------------------------
	   //対象メール一覧取得
	   //------------------------------
	   fis = new FileInputStream(filePath + "mail" + "\\" + "list.txt");
		 ir = new InputStreamReader(fis,"Windows-31J");
		 br = new BufferedReader(ir);
		 while((buffer = br.readLine()) != null){
			 if (buffer.equals("")) continue;
			 // Each list line is address,group. For group 2, the line b@x,1 is logged as out of
			 // scope, and so is a@x, because split drops the trailing empty field and leaves one
			 // element.
			 String[] targAddr = buffer.split(",");

			 //グループ対象チェック
			 if (targAddr.length!=2 || (wkGroupNo.equals(targAddr[1])) == false){
				 sendlog(filePath,"(対象外)" + targAddr[0]);
				 continue;
			 }

			 //------------------------------
	     //メール送信処理
	     //------------------------------
		   if (sndMail(filePath,subjStr, textStr,targAddr[0],html)==true){
			 //送信ログ(成功)
			  sendlog(filePath,"(成功)" + targAddr[0]);
		   }else{
				 //送信ログ(失敗)
			  sendlog(filePath,"(失敗)" + targAddr[0]);
		   }
		 }
		 br.close();
		 ir.close();
		 fis.close();

	 }catch(Exception e){
   	   syslog(filePath,"sendMailMain() Exception : " + e.toString());
	 }
  }

  /********************************
   * メール送信                                       *
   ********************************/

  private static boolean sndMail(final String filePath ,final String subjStr,final String textStr,final String toAddrs,final String html){
    // Returns true only when sending finished without an exception. Any failure is logged and
    // returns false, so the caller records the address as failed.
    try{
	   //------------------------------
	   //INIファイルより設定情報取得
	   //------------------------------
	   //SMTPサーバURL名
	   String SmtpServer = getIniFile(filePath,"SMTPServer");
	   //マシン名称
	   String SmtpClient = getIniFile(filePath,"クライアント名称");
	   //送信元アドレス
	   String SmtpFromAddr = getIniFile(filePath,"送信元メールアドレス");
	   //送信元名称
	   String SmtpFromName = getIniFile(filePath,"送信元名称");
	   //通信タイプ(SMTP/Submission)
	   String SmtpType = getIniFile(filePath,"SMTP");
	   //SMTP-ID(SMTP-AUTH用)
	   String SmtpId = getIniFile(filePath,"SMTPID");
	   //SMTP-Password(SMTP-AUTH用)
	   String SmtpPwd = getIniFile(filePath,"SMTPPWD");
	   //SMTPポート(Submission用)
	   String SmtpPort = getIniFile(filePath,"SMTPPORT");
	   //SMTPSSL(1:start-tls 2:sock-SSL)
	   String SmtpSSL = getIniFile(filePath,"SMTPSSL");

	   //------------------------------
	   // メッセージ作成
	   //------------------------------
	   //生成
	   Properties props = System.getProperties();
	   props.put("mail.smtp.host", SmtpServer);
	   props.put("mail.smtp.port", SmtpPort);
	   //TLS-SSL利用時
	   if (SmtpSSL.equals("1")) {
	       props.put("mail.host", SmtpServer);
	       props.put("mail.smtp.auth", "true");
		   //TLS暗号化
	       props.put("mail.smtp.starttls.enable", "true");
	   }else if(SmtpSSL.equals("2")){
	       props.put("mail.host", SmtpServer);
	       props.put("mail.smtp.auth", "true");
	       props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
	       props.setProperty("mail.smtp.socketFactory.fallback", "false");
	   }
	   // getDefaultInstance keeps the Session created on the first call. It holds the System
	   // properties object itself, so the values put above on later calls are seen too.
	   Session session = Session.getDefaultInstance(props,null);
	   MimeMessage mimeMessage = new MimeMessage(session);

       // Display names, subject and body use ISO-2022-JP. The recipient gets an empty display
       // name, and replies go to the sender address.
       mimeMessage.setFrom(new InternetAddress(SmtpFromAddr,SmtpFromName,"iso-2022-jp"));
       InternetAddress[] recipients = new InternetAddress[1];
       recipients[0]= new InternetAddress(toAddrs,"","iso-2022-jp");
       mimeMessage.setRecipients(Message.RecipientType.TO, recipients);
       InternetAddress[] replyTo = new InternetAddress[1];
       replyTo[0]= new InternetAddress(SmtpFromAddr,"","iso-2022-jp");
       mimeMessage.setReplyTo(replyTo);
       mimeMessage.setSubject(subjStr,"iso-2022-jp");

       // The same body text becomes both the plain part and the HTML part of a
       // multipart/alternative message, and a mail reader shows whichever it prefers.
       if (html.equals("1")){
	       MimeMultipart mm = new MimeMultipart("alternative");
	       MimeBodyPart mbText = new MimeBodyPart();
	       mbText.setText(textStr, "ISO-2022-JP");
	       mm.addBodyPart(mbText);

	       //htmlメッセージ作成
	       MimeBodyPart mbHtml = new MimeBodyPart();
	       mbHtml.setContent(textStr, "text/html; charset=ISO-2022-JP");
	       mm.addBodyPart(mbHtml);

	       mimeMessage.setContent(mm);
	   }
	   else
	   {
		   mimeMessage.setText(textStr,"iso-2022-jp");
		   mimeMessage.setHeader("Content-Type","text/plain; charset=iso-2022-jp");
	   }
       mimeMessage.setSentDate(new Date());

	   //------------------------------
	   // メッセージ送信
	   //------------------------------
       if (SmtpType.equals("SMTP")){
		   //SMTP
	         Transport.send(mimeMessage);
       }else{
		   //Submission
    	   Transport tp;
    	   // SSL mode 2 takes the smtps transport, so the connection itself is SSL. Other modes
    	   // use smtp with the flags set above.
    	   if (SmtpSSL.equals("2"))
    		   tp = session.getTransport("smtps");
    	   else
    		   tp = session.getTransport("smtp");
	         tp.connect(SmtpServer, SmtpId, SmtpPwd);
	         tp.sendMessage(mimeMessage, recipients);
       }

	}catch (Exception e){
   	   syslog(filePath,"sendMail() Exception : " + e.toString());
   	   return false;
	}
	return true;
  }

  /***********************************
   * ログファイル生成                                *
   ***********************************/

  public static void syslog(final String filePath, final String buf){

	  // Appends one line of the form date,time.mmm,message to a yyyyMMdd.txt file under
	  // syslog\mail, creating the directory if needed and opening the file in append mode. Any
	  // failure is swallowed, so logging never stops the caller.
	  try {

		  // ミリ秒
		  String mil = Long.toString(System.currentTimeMillis());

		  // Keeps the last three digits of the epoch milliseconds as the millisecond suffix, so
		  // 1234567 gives 567.
		  if(mil.length() > 3) mil = mil.substring(mil.length() - 3, mil.length());

		  // Takes characters 0-3, 5-6 and 8-9 of yyyy/MM/dd,HH:mm:ss to build yyyyMMdd.txt, one
		  // file per day. If getDateTime returned an empty string, substring would throw and the
		  // line would be silently dropped.
		  String filename = getDateTime().substring(0,4) + getDateTime().substring(5,7) + getDateTime().substring(8,10) + ".txt";

		  File targfile = new File(filePath + "syslog\\mail\\" );
		  targfile.mkdirs();

		  FileOutputStream fosp = new FileOutputStream(filePath + "syslog\\mail\\" + filename,true);
		  OutputStreamWriter oswp = new OutputStreamWriter(fosp,"Windows-31J");
		  BufferedWriter bwp = new BufferedWriter(oswp);

		  //オープン失敗
		  if(bwp==null) return;

		  bwp.write(getDateTime() + "."+mil + "," + buf);
		  bwp.newLine();
		  bwp.close();
		  oswp.close();
		  fosp.close();

	  }catch(Exception e) {
	  }
  }

  /***********************************
   * ログファイル生成                                *
   ***********************************/

  public static void sendlog(final String filePath,final String buf){

	  // Same format and rules as syslog but writes under sendlog\mail. sndMailMain writes one
	  // result line here per non-blank list entry.
	  try {

		  // ミリ秒
		  String mil = Long.toString(System.currentTimeMillis());

		  if(mil.length() > 3) mil = mil.substring(mil.length() - 3, mil.length());

		  String filename = getDateTime().substring(0,4) + getDateTime().substring(5,7) + getDateTime().substring(8,10) + ".txt";

		  File targfile = new File(filePath + "sendlog\\mail\\" );
		  targfile.mkdirs();

		  FileOutputStream fosp = new FileOutputStream(filePath + "sendlog\\mail\\" + filename,true);
		  OutputStreamWriter oswp = new OutputStreamWriter(fosp,"Windows-31J");
		  BufferedWriter bwp = new BufferedWriter(oswp);

		  //オープン失敗
		  if(bwp==null) return;

		  bwp.write(getDateTime() + "."+mil + "," + buf);
		  bwp.newLine();
		  bwp.close();
		  oswp.close();
		  fosp.close();

	  }catch(Exception e) {
	  }
  }

  /***********************************
   * 年月日時間取得処理                                *
   ***********************************/

  public static String getDateTime(){

	  String result	="";

	  // The comma between date and time in this format puts them in separate comma-separated
	  // fields of each log line.
	  try {
	    Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd','HH':'mm':'ss");
	    result	=sdf.format(cal.getTime());

	  }
	  catch(Exception e) {
 	    result	="";
	  }
	  return result;
  }

  /*********************************
   * INIファイルの設定値を取得                                *
   *********************************/

  public static String getIniFile(final String filePath,final String key){
    // Reads mail\XSendMail.ini under the root and returns the value of the first key=value line
    // with exactly one equals sign. Empty values and values containing another equals sign are
    // skipped, and any error gives an empty string. Windows-31J decoding lets the Japanese keys
    // passed by callers compare equal to the file text.
    String result ="";

    try{

      FileInputStream fis = new FileInputStream(filePath + "mail" + "\\" + "XSendMail.ini");
      InputStreamReader ir = new InputStreamReader(fis,"Windows-31J");
      BufferedReader br = new BufferedReader(ir);

      String buffer;
      while((buffer = br.readLine())!=null){
        String[] output = buffer.split("=");
        if (output.length==2 && output[0].equals(key)){
          result =output[1];
          break;
        }
      }
      br.close();
      ir.close();
      fis.close();
    }
    catch(Exception e){
    }
    return result;
  }


}
