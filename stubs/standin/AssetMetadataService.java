// Stand-in for the asset metadata (A7) service that the HTTP jobs call: it keeps each asset's
// eTag in memory and answers on 127.0.0.1. The service URL is http://127.0.0.1:<port>.
//   POST   <URL>          a metadata file: each direct child of the root with a uriId is stored
//                         with a new eTag, unless a stored one is sent with another eTag (412)
//   HEAD   <URL>/<uriId>  200 with the ETag header, or 404
//   GET    <URL>/<uriId>  200 with the asset's core:Asset element, or 404
//   DELETE <URL>/<uriId>  404 when absent, 412 when If-Match differs, else removed with 204
// Usage: standin.AssetMetadataService <port>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AssetMetadataService implements HttpHandler {

	private final Map<String, String> eTags = new HashMap<String, String>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new AssetMetadataService());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Asset metadata service at http://127.0.0.1:" + server.getAddress().getPort());
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String uriId = exchange.getRequestURI().getPath().substring(1);
		String eTag = eTags.get(uriId);
		try {
			if ("POST".equals(method)) {
				submit(exchange);
			} else if (eTag == null) {
				answer(exchange, 404, "No asset " + uriId);
			} else if ("HEAD".equals(method)) {
				exchange.getResponseHeaders().set("ETag", eTag);
				answer(exchange, 200, "");
			} else if ("GET".equals(method)) {
				answer(exchange, 200, assets(Collections.singletonMap(uriId, eTag)));
			} else if ("DELETE".equals(method)) {
				String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
				if (ifMatch != null && !ifMatch.equals(eTag)) {
					answer(exchange, 412, "eTag mismatch for " + uriId);
				} else {
					eTags.remove(uriId);
					exchange.sendResponseHeaders(204, -1);
				}
			} else {
				answer(exchange, 405, method + " is not served");
			}
		} finally {
			exchange.close();
		}
	}

	private void submit(HttpExchange exchange) throws IOException {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
		} catch (Exception e) {
			answer(exchange, 400, "Not a metadata file: " + e.getMessage());
			return;
		}
		Map<String, String> stored = new LinkedHashMap<String, String>();
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || !((Element) node).hasAttribute("uriId")) {
				continue;
			}
			String uriId = ((Element) node).getAttribute("uriId");
			String sent = ((Element) node).getAttribute("eTag");
			if (eTags.containsKey(uriId) && !sent.isEmpty() && !sent.equals(eTags.get(uriId))) {
				answer(exchange, 412, "eTag mismatch for " + uriId);
				return;
			}
			stored.put(uriId, UUID.randomUUID().toString());
		}
		eTags.putAll(stored);
		answer(exchange, 200, assets(stored));
	}

	private static String assets(Map<String, String> assets) {
		StringBuilder xml = new StringBuilder("<core:Assets xmlns:core=\"urn:a7:core\">");
		for (Map.Entry<String, String> asset : assets.entrySet()) {
			xml.append("<core:Asset uriId=\"").append(asset.getKey())
					.append("\" eTag=\"").append(asset.getValue()).append("\"/>");
		}
		return xml.append("</core:Assets>").toString();
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		boolean empty = bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, empty ? -1 : bytes.length);
		if (!empty) {
			exchange.getResponseBody().write(bytes);
		}
	}
}
