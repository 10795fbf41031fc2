/*
 * Stand-in for the weather web service the widget calls (weather-provider.example and
 * weather-feed.example), which can't be had here. It serves city-find.asp and weather-data.asp
 * from the cities in cities.tsv beside it. The app reaches it through the JVM's proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=the port printed at start).
 *
 *   java stubs/weather-server/WeatherServer.java [port [data file]]   (from the project's root)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads "city" rows and per-language "name" rows from a tab-separated file into sCities, and only
 * then starts an HTTP server on the loopback address, so handlers never see a half-filled list.
 * Paths ending in city-find.asp list each city whose name in the langid language (falling back to
 * "1") contains the location text. Paths ending in weather-data.asp pick the nearest city to
 * latitude and longitude, or the one named by "cityId:" plus its code. That city's current
 * conditions and one forecast day per days entry, starting today in its time zone, are sent back.
 * Anything else gets a 404 with an error element, and the printed port is the bound one, which
 * port 0 lets the system choose.
 */
public class WeatherServer {

    static class City {
        String code, zone, countryCode, current, icon, text;
        double latitude, longitude;
        String[] days;
        // langid -> {city, adminArea, country}
        Map<String, String[]> names = new HashMap<String, String[]>();

        String[] names(String langId) {
            String[] n = names.get(langId);
            return n != null ? n : names.get("1");
        }
    }

    private static final List<City> sCities = new ArrayList<City>();

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/weather-server/cities.tsv");
        Map<String, City> byCode = new HashMap<String, City>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("city")) {
                City c = new City();
                c.code = f[1];
                c.latitude = Double.parseDouble(f[2]);
                c.longitude = Double.parseDouble(f[3]);
                c.zone = f[4];
                c.countryCode = f[5];
                c.current = f[6];
                c.icon = f[7];
                c.text = f[8];
                c.days = f[9].split(" ");
                sCities.add(c);
                byCode.put(c.code, c);
            } else if (f[0].equals("name")) {
                byCode.get(f[1]).names.put(f[2], new String[] { f[3], f[4], f[5] });
            }
        }

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WeatherServer::handle);
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String langId = query.getOrDefault("langid", "1");
        String body = null;
        if (path.endsWith("/city-find.asp")) {
            body = cityFind(query.getOrDefault("location", ""), langId);
        } else if (path.endsWith("/weather-data.asp")) {
            City city = null;
            if (query.containsKey("latitude") && query.containsKey("longitude")) {
                city = nearest(Double.parseDouble(query.get("latitude")),
                        Double.parseDouble(query.get("longitude")));
            } else {
                for (City c : sCities) {
                    if (("cityId:" + c.code).equals(query.get("location"))) {
                        city = c;
                    }
                }
            }
            if (city != null) {
                body = weatherData(city, langId);
            }
        }
        byte[] bytes = (body != null ? body : "<error>unknown request</error>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    // Every city whose name in the asked language contains the text, ignoring case
    private static String cityFind(String text, String langId) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n<citylist>\n");
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        for (City c : sCities) {
            String[] n = c.names(langId);
            if (!wanted.isEmpty() && n[0].toLowerCase(Locale.ROOT).contains(wanted)) {
                sb.append("<location city=\"").append(escape(n[0]))
                        .append("\" adminArea=\"").append(escape(n[1]))
                        .append("\" country=\"").append(escape(n[2]))
                        .append("\" countryCode=\"").append(c.countryCode)
                        .append("\" location=\"cityId:").append(c.code).append("\"/>\n");
            }
        }
        return sb.append("</citylist>\n</adc_database>\n").toString();
    }

    private static City nearest(double latitude, double longitude) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : sCities) {
            double dLat = c.latitude - latitude;
            double dLon = Math.abs(c.longitude - longitude);
            dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(latitude));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        return best;
    }

    // The document WeatherXMLHandler reads; the forecast starts today in the city's time zone
    private static String weatherData(City c, String langId) {
        String[] n = c.names(langId);
        String url = "http://weather-feed.example/forecast/" + c.code;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n");
        sb.append("<units><temp>F</temp></units>\n");
        sb.append("<local><city>").append(escape(n[0])).append("</city><adminArea>").append(escape(n[1]))
                .append("</adminArea><country>").append(escape(n[2])).append("</country><cityId>")
                .append(c.code).append("</cityId><timeZone>").append(c.zone).append("</timeZone></local>\n");
        sb.append("<currentconditions><url>").append(url).append("</url><temperature>").append(c.current)
                .append("</temperature><weathertext>").append(c.text).append("</weathertext><weathericon>")
                .append(c.icon).append("</weathericon></currentconditions>\n");
        sb.append("<forecast>\n<url>").append(url).append("?days=5</url>\n");
        LocalDate day = LocalDate.now(ZoneId.of(c.zone));
        for (int i = 0; i < c.days.length; i++, day = day.plusDays(1)) {
            String[] d = c.days[i].split("/");
            sb.append("<day number=\"").append(i + 1).append("\"><url>").append(url).append("?day=").append(i + 1)
                    .append("</url><obsdate>").append(day.getMonthValue()).append('/').append(day.getDayOfMonth())
                    .append('/').append(day.getYear()).append("</obsdate><daycode>")
                    .append(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US))
                    .append("</daycode><daytime><weathericon>").append(d[2])
                    .append("</weathericon><hightemperature>").append(d[0])
                    .append("</hightemperature><lowtemperature>").append(d[1])
                    .append("</lowtemperature></daytime></day>\n");
        }
        return sb.append("</forecast>\n</adc_database>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
