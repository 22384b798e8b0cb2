/*
 * Stand-in for the ticket server tickets.transit.example: HTTPS on 127.0.0.1 port 443 with the
 * certificate in stubs/tickets-tls.p12 (also the clients' trust store). GET of
 * /poseidon/qr/GetTicket.ashx?ticket=CODE, also with the app's double slash, answers with the ticket
 * stored under CODE, signed by TicketIssuer; an unknown code gets 404. It reads the request line
 * itself, as the JDK's HttpServer refuses the double-slash path.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class TicketServer implements Runnable {

  private static final Pattern GET_TICKET = Pattern.compile("GET /+poseidon/qr/GetTicket\\.ashx\\?ticket=([^ &]*) .*");

  private final Map<String, String> tickets = new ConcurrentHashMap<>();
  private final SSLServerSocket serverSocket;

  public TicketServer() throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(TicketIssuer.load("stubs/tickets-tls.p12"), TicketIssuer.PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    serverSocket = (SSLServerSocket) context.getServerSocketFactory()
        .createServerSocket(443, 50, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(this, "ticket-server");
    thread.setDaemon(true);
    thread.start();
  }

  /** Stores the ticket JSON that the code answers with. */
  public void put(String code, String json) {
    tickets.put(code, json);
  }

  @Override
  public void run() {
    while (!serverSocket.isClosed()) {
      try (Socket client = serverSocket.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        Matcher request = GET_TICKET.matcher(in.readLine());
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
          // headers are not needed
        }
        String json = request.matches() ? tickets.get(URLDecoder.decode(request.group(1), "UTF-8")) : null;
        byte[] body = json != null ? TicketIssuer.sign("poseidon3", json) : "Not found".getBytes(StandardCharsets.ISO_8859_1);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + (json != null ? "200 OK" : "404 Not Found") + "\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
      } catch (Exception e) {
        if (!serverSocket.isClosed()) {
          e.printStackTrace();
        }
      }
    }
  }

  public void stop() throws IOException {
    serverSocket.close();
  }
}
