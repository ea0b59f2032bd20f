import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web server that serves gdraw's page, and for its update script. On 127.0.0.1 it
 * serves the files of one folder and takes the update script's multipart POST: the drawing part
 * is stored as a new drawingN.gdraw in the folder, the drawingjpeg part as drawingN.jpg, the
 * todo_list and emailheaders parts as drawingN.todo and drawingN.mail. It replies with the stored
 * drawing's path relative to the page, with "ok " in front when mail headers came.
 *
 * <pre>java -cp target/classes UpdateServer 8080 example</pre>
 */
public class UpdateServer {

	private final File folder;
	private final HttpServer server;

	public UpdateServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestMethod().equals("POST"))
				reply(exchange, 200, update(exchange).getBytes(StandardCharsets.ISO_8859_1));
			else
				serve(exchange);
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, e.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile())
			reply(exchange, 404, "not found".getBytes(StandardCharsets.ISO_8859_1));
		else
			reply(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** stores the parts of an update and returns the reply */
	private synchronized String update(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		// ISO-8859-1 maps each byte to one char, so the JPEG part comes through unchanged
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new HashMap<>();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd)
				continue;
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String content = part.substring(headersEnd + 4);
			parts.put(name, content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
		}
		if (!parts.containsKey("drawing"))
			return "";
		int n = 1;
		while (new File(folder, "drawing" + n + ".gdraw").exists())
			n++;
		String name = "drawing" + n;
		store(name + ".gdraw", parts.get("drawing"));
		store(name + ".jpg", parts.get("drawingjpeg"));
		store(name + ".todo", parts.get("todo_list"));
		store(name + ".mail", parts.get("emailheaders"));
		return (parts.containsKey("emailheaders") ? "ok " : "") + name + ".gdraw"; // the page is at the folder's top
	}

	private void store(String name, String content) throws IOException {
		if (content != null)
			Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + args[1] + " at http://127.0.0.1:" + server.getPort() + "/");
	}
}
