/*
 * Stand-in for the public HTTP release repository that DorriRia fetches plug-in modules from.
 * It serves a directory on a loopback port: a file's bytes for a plain GET, the JSON array of a
 * directory's entries (sub-directories ending in "/") for "?command=list", and a JSON boolean
 * for "?command=isDir". Doubled slashes in paths are accepted.
 *
 * Usage: java -jar repo-server.jar <port> <directory>
 */
package stubs.repo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONValue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReleaseRepositoryServer
{
	public static void main(String[] args) throws IOException
	{
		if (args.length != 2) {
			System.err.println("Usage: ReleaseRepositoryServer <port> <directory>");
			System.exit(2);
		}
		final File root = new File(args[1]).getCanonicalFile();
		if (!root.isDirectory()) {
			System.err.println("Not a directory: " + root);
			System.exit(2);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				handle(root, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("Serving " + root + " on http://localhost:" + server.getAddress().getPort() + "/");
	}

	private static void handle(File root, HttpExchange exchange) throws IOException
	{
		// java.io.File drops the doubled slashes; the canonical form resolves any "..".
		File f = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator)) {
			send(exchange, 403, "Outside the repository".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String query = exchange.getRequestURI().getQuery();
		if ("command=isDir".equals(query)) {
			send(exchange, 200, JSONValue.toJSONString(f.isDirectory()).getBytes(StandardCharsets.UTF_8));
		} else if ("command=list".equals(query) && f.isDirectory()) {
			String[] names = f.list();
			Arrays.sort(names);
			List<String> entries = new ArrayList<String>();
			for (String name : names)
				entries.add(new File(f, name).isDirectory() ? name + "/" : name);
			send(exchange, 200, JSONValue.toJSONString(entries).getBytes(StandardCharsets.UTF_8));
		} else if (query == null && f.isFile()) {
			send(exchange, 200, Files.readAllBytes(f.toPath()));
		} else {
			send(exchange, 404, ("Not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
