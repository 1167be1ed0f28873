package spaceweather;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the outside servers that SolarIndexDialog downloads from: the space-weather
 * bulletin (wwv.txt) and the latest solar image (latest.jpg). It answers a GET for any URL,
 * proxy-form requests ("GET http://host/path") included, with the file of its folder named like
 * the URL's last path segment, and 404 where there is none. It listens on 127.0.0.1; the app
 * reaches it through the JVM settings http.proxyHost and http.proxyPort.
 */
public class SpaceWeatherServer {

	private final HttpServer mServer;

	/** Starts serving folder on port (0 picks a free port). */
	public SpaceWeatherServer(int port, final File folder) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Arguments: port and folder. */
	public static void main(String[] args) throws IOException {
		SpaceWeatherServer server = new SpaceWeatherServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " on 127.0.0.1:" + server.getPort());
	}
}
