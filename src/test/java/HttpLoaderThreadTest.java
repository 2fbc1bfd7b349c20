/*
 * Checks HttpLoaderThread against a loopback HttpServer that records each request's Authorization
 * header. The server answers every path with the same small body, with status 200 only for
 * /guide.xml and 404 otherwise. A fresh server is started and stopped around each test. load runs
 * the loader on its own thread and waits up to ten seconds for it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpLoaderThreadTest {

	private HttpServer m_server;
	/**
	 * String.valueOf turns an absent header into the text "null", which the second test checks
	 * for.
	 */
	private List<String> m_authorizations = new ArrayList<String>();

	@BeforeEach
	void startServer() throws Exception {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/", exchange -> {
			m_authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			byte[] body = "<tv></tv>".getBytes(StandardCharsets.UTF_8);
			// The body is sent with the 404 too, so the loader must take the status code from the
			// response, not from whether data came.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/guide.xml") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		m_server.start();
	}

	@AfterEach
	void stopServer() {
		m_server.stop(0);
	}

	private HttpLoaderThread load(String path, String id, String password) throws Exception {
		HttpLoaderThread loader = new HttpLoaderThread(new URL("http://127.0.0.1:" + m_server.getAddress().getPort() + path), id, password);
		// Before it runs, the loader reports -1 as its response code.
		assertEquals(-1, loader.getResponseCode());
		Thread thread = new Thread(loader);
		thread.start();
		thread.join(10000);
		// join only waits up to the timeout, so this check fails a loader that is still running.
		assertTrue(loader.isFinished());
		return loader;
	}

	@Test
	void loadsTheBytesWithBasicAuthentication() throws Exception {
		HttpLoaderThread loader = load("/guide.xml", "user", "secret");

		assertEquals(200, loader.getResponseCode());
		assertArrayEquals("<tv></tv>".getBytes(StandardCharsets.UTF_8), loader.getDataBytes());
		// Basic authentication is "Basic " followed by the Base64 of "id:password".
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)), m_authorizations.get(0));
	}

	@Test
	void keepsTheCodeOfAMissingFileAndSendsNoCredentialsWithoutId() throws Exception {
		HttpLoaderThread loader = load("/missing.xml", "", "");

		assertEquals(404, loader.getResponseCode());
		// An empty id means no Authorization header was sent.
		assertEquals("null", m_authorizations.get(0));
	}
}
