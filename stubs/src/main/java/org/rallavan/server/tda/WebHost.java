// Stand-in for the missing framework's server: a small web host on loopback that creates the processors and hands them requests.
package org.rallavan.server.tda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;
import org.rallavan.interfaces.FreemarkerTemplateEngine;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.auth.Authenticator;
import org.rallavan.openid.auth.Challenger;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.TxManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zinutils.utils.IRandom;

public class WebHost {
	private static final Logger logger = LoggerFactory.getLogger("WebHost");

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	/** Serves /openid/auth and /openid/challenge on loopback at the port (0 for any free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String base = "http://localhost:" + server.getAddress().getPort() + "/openid/";
		TDAStorage storage = new TDAStorage();
		TxManager txmanager = new TxManager(storage);
		ZiIdFactory idfactory = new ZiIdFactory();
		IRandom random = new SecureRandom()::nextInt;
		TemplateEngine templateEngine = new FreemarkerTemplateEngine();
		serve(server, "/openid/auth", () -> new Authenticator(txmanager, storage, idfactory, random, base + "auth", base + "challenge"));
		serve(server, "/openid/challenge", () -> new Challenger(txmanager, idfactory, base + "id/", base + "auth", base + "challenge", templateEngine));
		server.start();
		logger.info("serving " + base + "auth and " + base + "challenge");
		return server;
	}

	private static void serve(HttpServer server, String path, Supplier<RequestProcessor> processors) {
		server.createContext(path, exchange -> {
			RequestProcessor processor = processors.get();
			String[] host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":");
			((ProvideHostInfo) processor).provideHost(host[0], host.length > 1 ? Integer.parseInt(host[1]) : 80);
			if (processor instanceof RequestMethod)
				((RequestMethod) processor).requestMethod(exchange.getRequestMethod());
			parameters(exchange.getRequestURI().getRawQuery(), (RequestQueryAndPostParameters) processor, ParameterSource.QUERY);
			parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), (RequestQueryAndPostParameters) processor, ParameterSource.POST);
			HostResponder resp = new HostResponder();
			try {
				processor.process(resp);
			} catch (Exception ex) {
				logger.error("error processing " + exchange.getRequestURI(), ex);
				resp.done = false;
			}
			if (!resp.done) {
				resp.status = 500;
				resp.body.reset();
			}
			if (resp.location != null)
				exchange.getResponseHeaders().set("Location", resp.location);
			exchange.getResponseHeaders().set("Content-Type", resp.contentType);
			exchange.sendResponseHeaders(resp.status, resp.body.size() == 0 ? -1 : resp.body.size());
			exchange.getResponseBody().write(resp.body.toByteArray());
			exchange.close();
		});
	}

	private static void parameters(String encoded, RequestQueryAndPostParameters to, ParameterSource source) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			String[] nv = pair.split("=", 2);
			to.stringValue(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "", source);
		}
	}

	/** Collects the answer; the host sends it once process returns, or 500 when it was never done. */
	private static class HostResponder implements Responder {
		private int status = 200;
		private String contentType = "text/plain; charset=UTF-8";
		private String location;
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private boolean done;

		@Override
		public void setTimeout(long time, TimeUnit unit) {
			// requests are answered on the calling thread, before process returns
		}

		@Override
		public void setStatus(int status) {
			this.status = status;
		}

		@Override
		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		@Override
		public void write(String text, Charset charset) {
			body.writeBytes(text.getBytes(charset == null ? StandardCharsets.UTF_8 : charset));
		}

		@Override
		public void done() {
			done = true;
		}

		@Override
		public void redirectTo(String url) {
			status = 302;
			location = url;
			done = true;
		}
	}
}
