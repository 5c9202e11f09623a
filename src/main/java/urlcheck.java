/*
 * Downloads the page at the URI in the first argument and writes its text, re-encoded as
 * Shift_JIS, to the file in the second argument. Proxy and User-Agent settings come from ARC.ini,
 * two directory levels above the output file, and the proxy is used when the third argument is
 * "1". The page is requested twice: the first response is scanned for a charset declaration, and
 * the second is decoded with that charset and copied to the file in 4096-character chunks.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;

/* URL簡易チェック */
public class urlcheck
{
  public static void main(String[] argv) throws Exception
  {
    char[] buff=new char[4096];

    //URI型 (URLチェック用)
    URI uri = new URI(argv[0]);

    //出力ファイルパス
    String outPath= argv[1];

    //プロキシ使用フラグ
    String useProxy= argv[2];

    //URI,ファイルPATHのいずれかがnullの場合処理終了
    if (uri==null || outPath==null || useProxy==null)System.exit(0);

    //INIファイルPATH(パスで配列作成)
    String[] tmpPath = outPath.split("\\\\");

    //INIファイルパス
    String iniFilePath="";
    // Joins every path segment except the last two, each followed by a backslash: for
    // C:\a\b\out.txt the segments are C:, a, b and out.txt, so the result is C:\a\. With fewer
    // than three segments the result is empty and ARC.ini is looked up relative to the working
    // directory.
    for (int i=0;i<tmpPath.length-2;i++){
      iniFilePath += tmpPath[i] + "\\";
    }

    //プロキシIP
    String proxyIp = getIniFile(iniFilePath,"PROXYIP");

    //プロキシポート
    String proxyPort = getIniFile(iniFilePath,"PROXYPORT");

    //----------------------
    // 文字コード判定取得
    //----------------------

    URLConnection connection;
    if (useProxy.equals("1")){
      // Both proxy settings must be present, otherwise the program exits with status 0 without
      // creating the output file.
      if (proxyIp.equals("") || proxyPort.equals("")) System.exit(0);

      SocketAddress addr = new InetSocketAddress(proxyIp, Integer.parseInt(proxyPort));
      Proxy proxy = new Proxy(Proxy.Type.HTTP,addr);
      connection = uri.toURL().openConnection(proxy);
    }
    else
    {
      connection = uri.toURL().openConnection();
    }
    connection.setRequestProperty( "User-Agent", getIniFile(iniFilePath,"USERAGENT") );
    String enc = connection.getContentEncoding();

    //----------------------
    // ＵＲＬ情報取得
    //----------------------

    if (uri == null || outPath ==null)System.exit(0);
    OutputStreamWriter out;
    // The output file is created or truncated before the page is read, so a failure while reading
    // leaves it empty or partial.
    out= new OutputStreamWriter(new FileOutputStream(outPath),"Shift_JIS");
    if (out == null)System.exit(0);

    //----------------------
    // 文字コード判定
    //----------------------

    BufferedReader readerhead=null;
    readerhead= new BufferedReader(new InputStreamReader(connection.getInputStream()));
    String head;
    head=readerhead.readLine();
    enc="JISAutoDetect";
    //各種文字セットは大文字で比較して処理を行う
    while(head!=null){
      // Only the first line containing CHARSET after its first character decides the encoding. Any
      // charset other than UTF-8 or EUC-JP falls back to JISAutoDetect, as does a page with no
      // such line.
      if (head.toUpperCase().indexOf("CHARSET")>0){
        if (head.toUpperCase().indexOf("UTF-8")>0){
          enc="UTF-8";
          break;
        } else if(head.toUpperCase().indexOf("EUC-JP")>0){
          enc="EUC-JP";
          break;
        } else {
          enc="JISAutoDetect";
          break;
        }
      }
      head=readerhead.readLine();
    }
    readerhead.close();

    //----------------------
    // ソース取得
    //----------------------

    if (useProxy.equals("1")){
      // A new connection is opened because the first response stream was consumed and closed by
      // the charset scan.
      SocketAddress addr = new InetSocketAddress(proxyIp, Integer.parseInt(proxyPort));
      Proxy proxy = new Proxy(Proxy.Type.HTTP,addr);
      connection = uri.toURL().openConnection(proxy);
    }
    else
    {
      connection = uri.toURL().openConnection();
    }
    connection.setRequestProperty( "User-Agent", getIniFile(iniFilePath,"USERAGENT") );

    BufferedReader reader=null;
    if (enc!=null)
    {
     	reader= new BufferedReader(new InputStreamReader(connection.getInputStream(),enc));
    }
    else
    {
    	reader= new BufferedReader(new InputStreamReader(connection.getInputStream()));
    }

    int cnt=reader.read(buff,0,buff.length);
    while(cnt!=-1) {
			//ソースファイルにURLソース出力
			out.write(buff, 0, cnt);
			out.flush();
			for(int i=0; i< buff.length; i++) {
				buff[i]=0;
			}
			cnt=reader.read(buff,0,buff.length);
    }

    //クローズ処理
    out.close();
    reader.close();
  }

  //
  //INIファイルの設定値を取得
  //
  public static String getIniFile(final String filePath,final String key){
    // Returns the value of the first line of the form key=value that has exactly one equals sign.
    // Lines with an empty value or a second equals sign are skipped, and a missing or unreadable
    // file gives an empty string.
    String result ="";
    try{
        FileInputStream fis = new FileInputStream(filePath + "ARC.ini");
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
    }catch(Exception e){
    }
    return result;
  }

}
