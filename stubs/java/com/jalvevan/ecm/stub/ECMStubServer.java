/*
 * Serves a client's calls from memory. handle checks the apikey, decodes the path and dispatches
 * on the first segment and the method to the certificate, file and information routes. Documents
 * are JSON objects in a concurrent map under ids taken from a counter. Replies leave out the file
 * member, except a GET with data=true, which returns only that member. search turns the path
 * values and the corporate copy date query bounds into field conditions and returns every stored
 * document that meets all of them.
 */
package com.jalvevan.ecm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mastercard.developer.encryption.JweConfigBuilder;
import com.mastercard.developer.encryption.JweEncryption;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the ECM document REST service, which can't be had here; the tests and the example
 * run against it. Documents are kept in memory. Request bodies arrive as {"encryptedValue": JWE}
 * encrypted to this server's certificate, and every 2xx reply with a body goes back encrypted to
 * the certificate in the request's publiccertificate header. Optionally it demands an apikey
 * header, and with a trust store it serves HTTPS and demands a trusted client certificate (mTLS).
 *
 * Usage: ECMStubServer port serverKeyStore.p12 password [--apikey KEY] [--mtls trustStore.p12]
 */
public class ECMStubServer implements HttpHandler {

	/**
	 * The metadata fields that each search path's values are matched against, in path order. A
	 * name ending in '>' or '<' is a date bound (exclusive), the others must be equal.
	 */
	private static final Map<String, String[]> SEARCH_FIELDS = Map.ofEntries(
			Map.entry("orderNumber", new String[] { "orderNumber", "storeNumber" }),
			Map.entry("dmsImageId", new String[] { "dmsImageId", "storeNumber" }),
			Map.entry("classicCustomer", new String[] { "classicCustomerId", "storeNumber" }),
			Map.entry("vin", new String[] { "vehicleIdentificationNumber" }),
			Map.entry("stockNumber", new String[] { "stockNumber" }),
			Map.entry("corpCopyDate", new String[] { "corporateCopyDate>", "corporateCopyDate<" }),
			Map.entry("invoice", new String[] { "invoiceNumber" }),
			Map.entry("storeNumber", new String[] { "storeNumber" }),
			Map.entry("poNumber", new String[] { "poNumber" }),
			Map.entry("dealerId", new String[] { "dealerId" }),
			Map.entry("dealerIdentifier", new String[] { "dealerIdentifier" }),
			Map.entry("dealerName", new String[] { "dealerName" }),
			Map.entry("representativeName", new String[] { "representativeName" }),
			Map.entry("representativeNameDocType", new String[] { "representativeName", "documentType" }),
			Map.entry("documentType", new String[] { "documentType" }),
			Map.entry("loanNumber", new String[] { "loanNumber", "statementDate>", "statementDate<" }),
			Map.entry("expirationDate", new String[] { "expirationDate>", "expirationDate<" }));

	private final HttpServer server;
	private final HttpContext context;
	private final PrivateKey privateKey;
	private final X509Certificate certificate;
	private final String apiKey;
	private final Map<String, JsonObject> documents = new ConcurrentHashMap<String, JsonObject>();
	private final AtomicLong lastId = new AtomicLong();

	/**
	 * @param port 0 picks a free port
	 * @param keyStore the server's key and certificate (its first alias)
	 * @param apiKey the apikey header every request must carry, or null
	 * @param trustedClients null for plain HTTP; else HTTPS that demands a client certificate
	 *            trusted by this store
	 */
	public ECMStubServer(int port, KeyStore keyStore, char[] password, String apiKey, KeyStore trustedClients) throws Exception {
		String alias = keyStore.aliases().nextElement();
		this.privateKey = (PrivateKey) keyStore.getKey(alias, password);
		this.certificate = (X509Certificate) keyStore.getCertificate(alias);
		this.apiKey = apiKey;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (trustedClients == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustedClients);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
					sslParameters.setNeedClientAuth(true);
					params.setSSLParameters(sslParameters);
				}
			});
			server = https;
		}
		context = server.createContext("/", this);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: ECMStubServer port serverKeyStore.p12 password [--apikey KEY] [--mtls trustStore.p12]");
			System.exit(2);
		}
		char[] password = args[2].toCharArray();
		String apiKey = null;
		KeyStore trusted = null;
		for (int i = 3; i + 1 < args.length; i += 2) {
			if (args[i].equals("--apikey")) {
				apiKey = args[i + 1];
			} else if (args[i].equals("--mtls")) {
				trusted = load(args[i + 1], password);
			}
		}
		ECMStubServer stub = new ECMStubServer(Integer.parseInt(args[0]), load(args[1], password), password, apiKey, trusted);
		stub.start();
		System.out.println("ECM stub server listening on " + (trusted == null ? "http" : "https") + "://localhost:" + stub.getPort());
	}

	public static KeyStore load(String file, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password);
		}
		return ks;
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * The one context all paths go through, so that a caller can put filters in front of it.
	 */
	public HttpContext getContext() {
		return context;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (apiKey != null && !apiKey.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
				reply(exchange, 401, null);
				return;
			}
			List<String> path = new ArrayList<String>();
			for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
				if (!segment.isEmpty()) {
					path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
				}
			}
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod();
			String root = path.isEmpty() ? "" : path.get(0);

			if (root.equals("publicCertificate") && method.equals("GET")) {
				reply(exchange, 200, Base64.getEncoder().encodeToString(certificate.getEncoded()));
			} else if (root.equals("file") && path.size() == 1 && method.equals("HEAD")) {
				reply(exchange, 200, null);
			} else if (root.equals("file") && path.size() == 1 && method.equals("POST")) {
				String id = String.valueOf(lastId.incrementAndGet());
				store(id, decrypt(exchange), null);
				replyEncrypted(exchange, withoutFile(documents.get(id)));
			} else if (root.equals("file") && path.size() == 2) {
				String id = path.get(1);
				JsonObject stored = documents.get(id);
				if (stored == null) {
					reply(exchange, 404, "Document " + id + " not found");
				} else if (method.equals("GET") && "true".equals(query.get("data"))) {
					JsonObject file = new JsonObject();
					file.add("file", stored.get("file"));
					replyEncrypted(exchange, file);
				} else if (method.equals("GET")) {
					replyEncrypted(exchange, withoutFile(stored));
				} else if (method.equals("PUT")) {
					store(id, decrypt(exchange), stored.get("file"));
					replyEncrypted(exchange, withoutFile(documents.get(id)));
				} else if (method.equals("DELETE")) {
					documents.remove(id);
					reply(exchange, 200, null);
				} else {
					reply(exchange, 405, null);
				}
			} else if (root.equals("information") && path.size() > 2 && method.equals("GET")) {
				search(exchange, path, query);
			} else {
				reply(exchange, 404, null);
			}
		} catch (Exception e) {
			reply(exchange, 500, "Error : " + e);
		}
	}

	private void search(HttpExchange exchange, List<String> path, Map<String, String> query) throws Exception {
		String kind = path.get(1);
		List<String[]> conditions = new ArrayList<String[]>();
		boolean byId = kind.equals("ecmId");
		if (byId) {
			conditions.add(new String[] { "id", path.get(2) });
		} else {
			String[] fields = SEARCH_FIELDS.get(kind);
			if (fields == null || path.size() < 4 || path.size() - 4 > fields.length) {
				reply(exchange, 404, null);
				return;
			}
			List<String> values = path.subList(4, path.size());
			for (int i = 0; i < values.size(); i++) {
				conditions.add(new String[] { fields[i], values.get(i) });
			}
		}
		if (query.containsKey("startCorpCopyDate")) {
			conditions.add(new String[] { "corporateCopyDate>", query.get("startCorpCopyDate") });
		}
		if (query.containsKey("endCorpCopyDate")) {
			conditions.add(new String[] { "corporateCopyDate<", query.get("endCorpCopyDate") });
		}

		JsonArray result = new JsonArray();
		for (JsonObject document : documents.values()) {
			JsonObject info = document.getAsJsonObject("info");
			boolean match = byId || (path.get(2).equals(text(info.get("origin"))) && path.get(3).equals(text(info.get("category"))));
			for (String[] condition : conditions) {
				match = match && matches(document.getAsJsonObject("filemetadata"), condition[0], condition[1]);
			}
			if (match) {
				result.add(withoutFile(document));
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("result", result);
		replyEncrypted(exchange, reply);
	}

	/**
	 * Numbers match by value, everything else by its text. Dates are compared as text, which
	 * orders correctly in the service's fixed yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form.
	 */
	private static boolean matches(JsonObject metadata, String field, String value) {
		char op = field.charAt(field.length() - 1);
		JsonElement element = metadata.get(op == '>' || op == '<' ? field.substring(0, field.length() - 1) : field);
		if (element == null || !element.isJsonPrimitive()) {
			return false;
		}
		if (op == '>') {
			return element.getAsString().compareTo(value) > 0;
		} else if (op == '<') {
			return element.getAsString().compareTo(value) < 0;
		} else if (element.getAsJsonPrimitive().isNumber()) {
			try {
				return element.getAsBigDecimal().compareTo(new BigDecimal(value)) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return element.getAsString().equals(value);
	}

	private void store(String id, JsonObject document, JsonElement oldFile) {
		JsonObject stored = new JsonObject();
		stored.add("info", document.has("info") ? document.get("info") : new JsonObject());
		JsonObject metadata = document.has("filemetadata") ? document.getAsJsonObject("filemetadata") : new JsonObject();
		metadata.addProperty("id", id);
		stored.add("filemetadata", metadata);
		stored.add("file", document.has("file") ? document.get("file") : oldFile);
		documents.put(id, stored);
	}

	private static JsonObject withoutFile(JsonObject document) {
		JsonObject view = document.deepCopy();
		view.remove("file");
		return view;
	}

	private static String text(JsonElement element) {
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private JsonObject decrypt(HttpExchange exchange) throws Exception {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String plain = JweEncryption.decryptPayload(body,
				new JweConfigBuilder().withDecryptionKey(privateKey).withDecryptionPath("$.encryptedValue", "$").build());
		return JsonParser.parseString(plain).getAsJsonObject();
	}

	private void replyEncrypted(HttpExchange exchange, JsonObject json) throws Exception {
		String header = exchange.getRequestHeaders().getFirst("publiccertificate");
		if (header == null) {
			reply(exchange, 400, "Error : the publiccertificate header is required");
			return;
		}
		X509Certificate clientCertificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(header)));
		reply(exchange, 200, JweEncryption.encryptPayload(json.toString(), JweConfigBuilder.aJweEncryptionConfig()
				.withEncryptionCertificate(clientCertificate).withEncryptionPath("$", "$").withEncryptedValueFieldName("encryptedValue").build()));
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}
}
