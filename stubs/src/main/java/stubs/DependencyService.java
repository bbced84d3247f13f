package stubs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the FindDependencies REST service, a server these machines lack. POST
 * /searchutil/FindDependencies answers the applications that publish to or subscribe on the
 * request's req.destination, from the rows of a CSV data file (destination, appName, direction,
 * machineName, instName): the rows of one appName and direction make one entry.
 *
 * Arguments: [PORT, default 8080] [DATA FILE, default stubs/dependencies.csv]
 */
public class DependencyService {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port, args.length > 1 ? args[1] : "stubs/dependencies.csv");
		System.out.println("FindDependencies stand-in on port " + port);
		Thread.currentThread().join();
	}

	public static HttpServer start(int port, String dataFile) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/searchutil/FindDependencies", exchange -> {
			JsonNode request = mapper.readTree(exchange.getRequestBody());
			Map<String, Map<String, Object>> entries = new LinkedHashMap<String, Map<String, Object>>();
			List<Map<String, String>> rows = new CsvMapper().readerFor(Map.class)
					.with(CsvSchema.emptySchema().withHeader()).<Map<String, String>>readValues(new File(dataFile)).readAll();
			for (Map<String, String> row : rows) {
				if (row.get("destination").equals(request.path("req").path("destination").asText())) {
					Map<String, Object> entry = entries.computeIfAbsent(row.get("appName") + "|" + row.get("direction"),
							key -> new LinkedHashMap<String, Object>(Map.of("appName", row.get("appName"),
									"direction", row.get("direction"), "depenDtls", new ArrayList<Object>())));
					((List<Object>) entry.get("depenDtls"))
							.add(Map.of("machineName", row.get("machineName"), "instName", row.get("instName")));
				}
			}
			Map<String, Object> response = new LinkedHashMap<String, Object>();
			response.put("correlationID", request.path("correlationID").asText());
			response.put("operationName", request.path("operationName").asText());
			response.put("contentobj", entries.values());
			byte[] body = mapper.writeValueAsBytes(response);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
