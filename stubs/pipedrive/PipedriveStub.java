/*
 * A stand-in for the Pipedrive service, not the service: a small in-memory server for the part of
 * Pipedrive's REST API v1 that com.evrinix.Pipedrive calls, so that the library runs and is tested
 * on a machine that does not reach the real API.
 */
package pipedrive;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves organizations, persons and deals under /v1 on 127.0.0.1. It answers HTTP 200 with
 * {"success":true,"data":…}, or, as the API does when it refuses a request, HTTP 400 with
 * {"success":false,"error":…}.
 */
public class PipedriveStub {

	/**
	 * Field of a record that names another record, and the kind that record must be of.
	 */
	private static final Map<String, String> REFERENCES = Map.of("org_id", "organizations", "person_id", "persons");

	/**
	 * The stored records by kind ("organizations", "persons", "deals"), each by its id as text.
	 */
	public final Map<String, Map<String, ObjectNode>> records = new HashMap<String, Map<String, ObjectNode>>();
	private final Map<String, Integer> lastIds = new HashMap<String, Integer>();
	private final ObjectMapper objMapper = new ObjectMapper();
	private final String apiToken;
	private final HttpServer server;

	/**
	 * Starts serving at once; port 0 takes any free port, which getPort tells.
	 */
	public PipedriveStub(int port, String apiToken) throws IOException {
		this.apiToken = apiToken;
		for (String kind : new String[] { "organizations", "persons", "deals" }) {
			records.put(kind, new LinkedHashMap<String, ObjectNode>());
			lastIds.put(kind, 0);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Arguments: port and the API token to accept.
	 */
	public static void main(String[] args) throws IOException {
		PipedriveStub stub = new PipedriveStub(Integer.parseInt(args[0]), args[1]);
		System.out.println("Pipedrive stand-in listening on http://127.0.0.1:" + stub.getPort() + "/v1");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}
		String method = exchange.getRequestMethod();
		ObjectNode body = null;
		if (method.equals("POST") || method.equals("PUT")) {
			body = (ObjectNode) objMapper.readTree(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		ObjectNode answer = objMapper.createObjectNode();
		try {
			if (!apiToken.equals(query.get("api_token"))) {
				throw new IllegalArgumentException("invalid api_token");
			}
			answer.set("data", serve(method, exchange.getRequestURI().getPath().substring("/v1/".length()).split("/"), query, body));
			answer.put("success", true);
		} catch (IllegalArgumentException e) {
			answer.put("success", false);
			answer.put("error", e.getMessage());
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer.path("success").asBoolean() ? 200 : 400, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Returns the answer's data for a request on the path's parts, e.g. ["deals", "3"]; throws
	 * IllegalArgumentException with the reason when it refuses the request.
	 */
	private JsonNode serve(String method, String[] path, Map<String, String> query, ObjectNode body) {
		Map<String, ObjectNode> kind = records.get(path[0]);
		if (kind == null || path.length > 2) {
			throw new IllegalArgumentException("unknown path");
		}
		if (path.length == 1 && method.equals("POST")) {
			check(path[0], body);
			int id = lastIds.merge(path[0], 1, Integer::sum);
			body.put("id", id);
			kind.put(String.valueOf(id), body);
			System.out.println("created " + path[0] + ": " + body);
			return body;
		}
		if (path.length == 2 && path[0].equals("organizations") && path[1].equals("find") && method.equals("GET")) {
			String term = query.getOrDefault("term", "").toLowerCase(Locale.ROOT);
			if (term.isEmpty()) {
				throw new IllegalArgumentException("term is empty");
			}
			int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
			return objMapper.valueToTree(kind.values().stream().filter(org -> org.path("name").asText().toLowerCase(Locale.ROOT).contains(term)).limit(limit).toArray());
		}
		ObjectNode record = path.length == 2 ? kind.get(path[1]) : null;
		if (record == null) {
			throw new IllegalArgumentException("no such record");
		}
		if (method.equals("PUT")) {
			ObjectNode changed = record.deepCopy().setAll(body);
			check(path[0], changed);
			kind.put(path[1], changed);
			System.out.println("changed " + path[0] + ": " + changed);
			return changed;
		}
		if (method.equals("DELETE")) {
			kind.remove(path[1]);
			System.out.println("deleted " + path[0] + ": " + record);
			return objMapper.createObjectNode().set("id", record.get("id"));
		}
		throw new IllegalArgumentException("unknown method");
	}

	/**
	 * Refuses a record without a name (a deal: title) or naming a record that is not held.
	 */
	private void check(String kind, ObjectNode record) {
		if (record.path(kind.equals("deals") ? "title" : "name").asText().isEmpty()) {
			throw new IllegalArgumentException("name or title is empty");
		}
		for (Map.Entry<String, String> reference : REFERENCES.entrySet()) {
			if (record.has(reference.getKey()) && !records.get(reference.getValue()).containsKey(record.get(reference.getKey()).asText())) {
				throw new IllegalArgumentException(reference.getKey() + " names no record");
			}
		}
	}
}
