/*
 * Stands in for the help web service (HelpWebService.asmx), which can't be had here: an HTTP server
 * on 127.0.0.1 that answers the two calls the app makes, DepartmentList and RecentCalls, from the
 * departments and incidents handed to it by whoever starts it. Sign-in is not rebuilt: the username
 * and password that the app posts are taken and not checked.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpWebService {

    /** One incident logged at the workstation machineRef. */
    public record Incident(String machineRef, String incidentRef, String problem, String incidentSysId, int stage) {
    }

    private final HttpServer server;

    /** Starts serving on the given port of 127.0.0.1; 0 takes any free port. */
    public HelpWebService(int port, List<String> departments, List<Incident> incidents) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/HelpWebService.asmx/DepartmentList", exchange -> {
            List<JSONObject> answer = new ArrayList<>();
            for (String name : departments) {
                answer.add(new JSONObject(Map.of("Name", name)));
            }
            reply(exchange, answer);
        });
        server.createContext("/HelpWebService.asmx/RecentCalls", exchange -> {
            String machineRef = formField(exchange, "machineRef");
            List<JSONObject> answer = new ArrayList<>();
            for (Incident incident : incidents) {
                if (incident.machineRef().equals(machineRef)) {
                    // put leaves out a field that is null, so an incident may lack its summary.
                    try {
                        answer.add(new JSONObject().put("IncidentRef", incident.incidentRef())
                                .put("Problem", incident.problem()).put("IncidentSysId", incident.incidentSysId())
                                .put("Stage", incident.stage()));
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                }
            }
            reply(exchange, answer);
        });
        server.start();
    }

    /** The address of one of the service's calls, e.g. url("RecentCalls"). */
    public String url(String call) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/HelpWebService.asmx/" + call;
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads a field of the form-encoded request body; null when it is not posted. */
    private static String formField(HttpExchange exchange, String name) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2 && URLDecoder.decode(field[0], StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(field[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, List<JSONObject> answer) throws IOException {
        byte[] json = new JSONArray(answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
