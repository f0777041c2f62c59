/*
 * Stand-in for a game server, for the test clients in com.garvitor.testcase; it runs no game.
 * Start: java stubs/GameServerStub.java <http port> <tcp port>
 * Every HTTP POST is answered with the body it carried (application/octet-stream) and the
 * X-GARVITOR-CORP-SID header it carried; on the TCP port every byte received is sent back.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class GameServerStub {

    public final HttpServer http;
    public final ServerSocket tcp;

    public static void main(String[] args) throws IOException {
        GameServerStub stub = new GameServerStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Game server stand-in: http://127.0.0.1:" + stub.http.getAddress().getPort()
                + "/ and tcp 127.0.0.1:" + stub.tcp.getLocalPort());
    }

    public GameServerStub(int httpPort, int tcpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                byte[] body = in.readAllBytes();
                String sid = exchange.getRequestHeaders().getFirst("X-GARVITOR-CORP-SID");
                if (sid != null) {
                    exchange.getResponseHeaders().set("X-GARVITOR-CORP-SID", sid);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } finally {
                exchange.close();
            }
        });
        http.start();

        tcp = new ServerSocket(tcpPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!tcp.isClosed()) {
                try {
                    Socket socket = tcp.accept();
                    Thread echo = new Thread(() -> {
                        try (socket) {
                            socket.getInputStream().transferTo(socket.getOutputStream());
                        } catch (IOException e) {
                            // the client went away
                        }
                    });
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "echo-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
    }
}
