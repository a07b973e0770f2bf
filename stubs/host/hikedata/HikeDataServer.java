// Stand-in for the hike data web server at https://hikedata.example, which can't be had here.
// Written from the app's calls: every request is a form POST; it stores what it is sent, in memory,
// and answers from what it stored. stubs/hosts points hikedata.example at 127.0.0.1, port 443; it
// serves TLS with the JVM's default key (javax.net.ssl.keyStore, made by the build).
package hikedata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class HikeDataServer
{
    /** Hikes kept for a device; hikemaint.php drops the oldest past this. */
    private static final int HIKE_LIMIT = 10;

    private static class Hike
    {
        final List<String> wayPoints = new ArrayList<String>();
        Map<String, String> latest = new HashMap<String, String>();
    }

    private final HttpsServer server;
    // serial number -> "Email|CustName" of the registered devices
    private final Map<String, String> devices = new HashMap<String, String>();
    // serial number -> hikes, oldest first
    private final Map<String, LinkedHashMap<String, Hike>> hikes = new HashMap<String, LinkedHashMap<String, Hike>>();

    private HikeDataServer() throws IOException, NoSuchAlgorithmException
    {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    public static HikeDataServer start() throws IOException, NoSuchAlgorithmException
    {
        return new HikeDataServer();
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                         URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
        int status = 200;
        String reply;
        String serial = form.getOrDefault("SerialNo", "");
        switch (exchange.getRequestURI().getPath())
        {
            case "/venturepro/regrequest.php":
                reply = register(serial, form.getOrDefault("Email", ""), form.getOrDefault("CustName", ""));
                if (!reply.equals("Success")) status = 400;
                break;
            case "/venturepro/regconfirm.php":
                reply = devices.containsKey(serial) ? serial : "Not registered";
                break;
            case "/venturepro/hikemaint.php":
                reply = startHike(serial, form.getOrDefault("HikeName", ""));
                break;
            case "/gpsdata.php":
                reply = addWayPoint(serial, form);
                break;
            case "/venturepro/gethikedata.php":
                reply = query(serial, form.getOrDefault("QueryType", ""), form.getOrDefault("HikeName", ""));
                break;
            default:
                status = 404;
                reply = "Not found";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String register(String serial, String email, String custName)
    {
        if (serial.isEmpty()) return "Missing serial number";
        if (!email.contains("@")) return "Invalid email address";
        if (custName.isEmpty()) return "Missing name";
        devices.put(serial, email + "|" + custName);
        return "Success";
    }

    private String startHike(String serial, String hikeName)
    {
        if (serial.isEmpty() || hikeName.isEmpty()) return "Missing serial number or hike name";
        LinkedHashMap<String, Hike> own = hikes.computeIfAbsent(serial, s -> new LinkedHashMap<String, Hike>());
        // A hike begun again under the same name starts empty, as the newest.
        own.remove(hikeName);
        own.put(hikeName, new Hike());
        while (own.size() > HIKE_LIMIT) own.remove(own.keySet().iterator().next());
        return "OK";
    }

    private String addWayPoint(String serial, Map<String, String> form)
    {
        String hikeName = form.getOrDefault("HikeName", "");
        if (serial.isEmpty() || hikeName.isEmpty()) return "Missing serial number or hike name";
        Hike hike = hikes.computeIfAbsent(serial, s -> new LinkedHashMap<String, Hike>())
                         .computeIfAbsent(hikeName, h -> new Hike());
        hike.wayPoints.add(form.get("Latitude") + "," + form.get("Longitude"));
        hike.latest = form;
        return "OK";
    }

    private String query(String serial, String queryType, String hikeName)
    {
        StringBuilder reply = new StringBuilder();
        Map<String, Hike> own = hikes.getOrDefault(serial, new LinkedHashMap<String, Hike>());
        if (queryType.equals("HIKENAMES"))
        {
            // One hike a line, its name first: NAME - n points, distance km, steps
            for (Map.Entry<String, Hike> e : own.entrySet())
            {
                Map<String, String> latest = e.getValue().latest;
                reply.append(e.getKey()).append(" - ").append(e.getValue().wayPoints.size()).append(" points, ")
                     .append(latest.getOrDefault("Distance", "0")).append(" km, ")
                     .append(latest.getOrDefault("TotSteps", "0")).append(" steps\n");
            }
        }
        else if (queryType.equals("WAYPOINTS") && own.containsKey(hikeName))
        {
            for (String point : own.get(hikeName).wayPoints) reply.append(point).append('\n');
        }
        return reply.toString();
    }
}
