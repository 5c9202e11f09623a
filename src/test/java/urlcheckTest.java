/*
 * Checks urlcheck end to end against a local HttpServer that serves each page in the charset named
 * by its path and records what it was asked for. Each test first writes ARC.ini through outPath,
 * then runs urlcheck on a URL, an output path and a mode argument. Finally it reads the output
 * back as Shift_JIS and compares the request against seen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class urlcheckTest {

  /**
   * Japanese text, so its bytes differ between EUC-JP, UTF-8 and Shift_JIS.
   */
  static final String TEXT = "日本語のページ";

  @TempDir File dir;
  HttpServer server;
  String host;
  int port;
  // request URI and User-Agent of each request the server saw
  final List<String> seen = new ArrayList<String>();

  // Serves /<charset> as a page that names that charset and is written in it.
  @BeforeEach void start() throws Exception {
    // Port 0 lets the system pick a free port, read back into port after start.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", ex -> {
      // The path minus its leading slash is the charset, e.g. "/EUC-JP" gives "EUC-JP"; an unknown
      // name makes getBytes throw.
      String cs = ex.getRequestURI().getPath().substring(1);
      byte[] page = ("<html><head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + cs
          + "\">\n</head><body>" + TEXT + "</body></html>\n").getBytes(cs);
      seen.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent"));
      ex.sendResponseHeaders(200, page.length);
      ex.getResponseBody().write(page);
      ex.close();
    });
    server.start();
    host = server.getAddress().getHostString();
    port = server.getAddress().getPort();
  }

  @AfterEach void stop() {
    server.stop(0);
  }

  // Places ARC.ini in dir/base\ and gives the output path two segments below it.
  String outPath(String ini) throws Exception {
    // Where backslash is not a path separator, this name and the output path are single files
    // directly in dir.
    Files.write(new File(dir, "base\\ARC.ini").toPath(), ini.getBytes("Windows-31J"));
    return dir + "/base\\out\\page.html";
  }

  String saved(String out) throws Exception {
    return new String(Files.readAllBytes(new File(out).toPath()), "Shift_JIS");
  }

  @Test void directFetchSavesEachCharsetAsShiftJis() throws Exception {
    String out = outPath("USERAGENT=test-agent\r\n");
    for (String cs : new String[] {"EUC-JP", "UTF-8", "Shift_JIS"}) {
      // Mode "0" fetches directly, so the request reaches the server by host and port.
      urlcheck.main(new String[] {"http://" + host + ":" + port + "/" + cs, out, "0"});
      // Whatever the served charset, the saved text must decode as Shift_JIS and contain TEXT; cs
      // labels a failure.
      assertTrue(saved(out).contains(TEXT), cs);
      assertEquals("/" + cs + " test-agent", seen.get(seen.size() - 1));
    }
  }

  @Test void proxyFetchGoesToProxyFromIni() throws Exception {
    String out = outPath("USERAGENT=test-agent\r\nPROXYIP=" + host + "\r\nPROXYPORT=" + port + "\r\n");
    // The .invalid name cannot resolve, so the page can only arrive via the proxy set in ARC.ini
    // under mode "1".
    urlcheck.main(new String[] {"http://no-such-host.invalid/UTF-8", out, "1"});
    assertTrue(saved(out).contains(TEXT));
    // A proxied request line carries the absolute URL, so the whole URL is recorded, not just the
    // path.
    assertEquals("http://no-such-host.invalid/UTF-8 test-agent", seen.get(seen.size() - 1));
  }

  // urlcheck ends with System.exit here, so it runs in a JVM of its own.
  @Test void proxyWithoutAddressEndsWithoutOutput() throws Exception {
    String out = outPath("PROXYIP=\r\nPROXYPORT=" + port + "\r\n");
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "urlcheck",
        "http://" + host + ":" + port + "/UTF-8", out, "1").inheritIO().start();
    // Exit status 0 with no file and no request means the run stops before any fetch.
    assertEquals(0, p.waitFor());
    assertFalse(new File(out).exists());
    assertTrue(seen.isEmpty());
  }
}
