/*
 * Stand-in for the upload server of MobileDietMidlet, which cannot be had here.
 * Listens on port 8080 at /WorkOut/MWTServer, reads the POSTed upload (int version,
 * int record count, UTF username, then per record UTF date, group, amount, goal,
 * remaining, note and long time), prints one line per record and answers 200;
 * a body that does not decode, or whose count differs from the records sent, gets 400.
 * Start: java stubs/UploadServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class UploadServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
		server.createContext("/WorkOut/MWTServer", UploadServer::receive);
		server.start();
		System.out.println("Upload server listening on port 8080");
	}

	private static void receive(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		List<String> lines = new ArrayList<>();
		int status = 200;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			int version = in.readInt();
			int count = in.readInt();
			String username = in.readUTF();
			while (in.available() > 0) {
				lines.add(username + ": " + in.readUTF() + " " + in.readUTF().trim() + " amount "
						+ in.readUTF() + " goal " + in.readUTF() + " remaining " + in.readUTF()
						+ " note '" + in.readUTF() + "' time " + in.readLong());
			}
			if (version != 2 || count != lines.size())
				status = 400;
		} catch (IOException ex) {
			status = 400;
		}
		if (status == 200)
			lines.forEach(System.out::println);
		else
			System.out.println("Refused an upload of " + body.length + " bytes");
		System.out.flush();
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
