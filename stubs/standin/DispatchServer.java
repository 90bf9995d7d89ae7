// Stand-in for the dispatch server that CliSrv talks to (TCP, one "A" + Base64 line per message),
// for runs and tests on this machine. Streets, references, localities, mobiles and the tariff come
// from stubs/standin/datos.txt; registrations, orders, trips and ratings live in memory.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class DispatchServer {

    public volatile long assignDelayMs = 5000;
    public volatile long arriveDelayMs = 20000;
    public volatile String updateUrl = "";

    private static final String SPLIT = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
    private static final int DISPATCHING = 0, ASSIGNED = 1, ARRIVED = 2, FINISHED = 3, CANCELLED = 4;

    private final ServerSocket serverSocket = new ServerSocket();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-timer"));
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<Integer, Locality> localities = new LinkedHashMap<>();
    private final Map<String, Place> places = new LinkedHashMap<>();
    private final List<Mobile> mobiles = new ArrayList<>();
    private double baseFare, kmFare;
    private boolean quotes;
    private final Map<String, String> printedCodes = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Object[]> recent = new HashMap<>();
    private final Random random = new SecureRandom();
    private long lastOrderId = 1000;
    private int lastPushId = 0;

    private DispatchServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/standin/datos.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(";");
            if (f[0].equals("L")) {
                localities.put(Integer.parseInt(f[1]), new Locality(f[2], f[3].equals("si")));
            } else if (f[0].equals("C") || f[0].equals("R")) {
                Place p = new Place();
                p.code = f[1];
                p.name = f[2];
                p.loc = Integer.parseInt(f[3]);
                p.ref = f[0].equals("R");
                double[] c = Arrays.stream(f, p.ref ? 4 : 6, f.length).mapToDouble(Double::parseDouble).toArray();
                if (!p.ref) {
                    p.from = Integer.parseInt(f[4]);
                    p.to = Integer.parseInt(f[5]);
                }
                p.lat1 = c[0];
                p.lng1 = c[1];
                p.lat2 = p.ref ? c[0] : c[2];
                p.lng2 = p.ref ? c[1] : c[3];
                places.put(p.code, p);
            } else if (f[0].equals("M")) {
                Mobile m = new Mobile();
                m.number = f[1];
                m.vehicle = f[2];
                m.driver = f[3];
                m.lat = Double.parseDouble(f[4]);
                m.lng = Double.parseDouble(f[5]);
                mobiles.add(m);
            } else if (f[0].equals("T")) {
                baseFare = Double.parseDouble(f[1]);
                kmFare = Double.parseDouble(f[2]);
                quotes = f[3].equals("si");
            }
        }
    }

    public static DispatchServer start(int port) throws IOException {
        DispatchServer server = new DispatchServer();
        server.serverSocket.setReuseAddress(true);
        server.serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        daemon(server::accept, "standin-dispatch").start();
        return server;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        for (Client c : clients) {
            c.close();
        }
        timer.shutdownNow();
    }

    // Drops every open link, as a network failure would; registrations and orders stay.
    public void drop() {
        for (Client c : clients) {
            c.close();
        }
    }

    public synchronized String smsCode(String number) {
        return printedCodes.get(number.startsWith("_") ? number.substring(1) : number);
    }

    public synchronized void pause() {
        push(null, "QZ", "A");
    }

    private void accept() {
        try {
            while (true) {
                Client c = new Client(serverSocket.accept());
                clients.add(c);
                daemon(c, "standin-client").start();
            }
        } catch (IOException e) {
        }
    }

    private synchronized String handle(Client c, String line) {
        String cmd = field(line, 0).toUpperCase(Locale.ROOT);
        String id = field(line, 1);
        if (cmd.length() != 2) {
            return null;
        }
        if (cmd.startsWith("R")) {
            if (c.user != null && id.matches("\\d+")) {
                c.user.pushes.remove(Integer.parseInt(id));
            }
            return null;
        }
        if (cmd.equals("QK")) {
            return "RK";
        }
        if (cmd.equals("QL")) {
            return login(c, id, field(line, 2));
        }
        // A command the app sends again (same id, after a timeout or a reconnection) gets the same reply.
        long now = System.currentTimeMillis();
        recent.values().removeIf(e -> now - (Long) e[0] > 90000);
        String key = (c.user != null ? c.user.auth : "c" + c.hashCode()) + "|" + line;
        if (recent.containsKey(key)) {
            return (String) recent.get(key)[1];
        }
        String sub = field(line, 2).toUpperCase(Locale.ROOT);
        String r = "R" + cmd.charAt(1) + "," + id + "," + sub;
        String reply;
        switch (cmd + "," + sub) {
            case "QR,R": reply = register(r, field(line, 3)); break;
            case "QR,V": reply = verify(r, field(line, 3), field(line, 4).trim()); break;
            case "QD,S": reply = suggest(r, field(line, 3), number(field(line, 5), -1)); break;
            case "QD,V": reply = check(c.user, r, line); break;
            case "QD,D": reply = place(c.user, r, line); break;
            case "QP,R": reply = orders(c.user, r); break;
            case "QP,C": reply = cancel(c.user, r, field(line, 3)); break;
            case "QP,DP": reply = position(c.user, r, field(line, 3)); break;
            case "QP,F": reply = photo(c.user, r, field(line, 3)); break;
            case "QC,L": reply = trips(c.user, r); break;
            case "QC,I": reply = tripInfo(c.user, r, field(line, 3)); break;
            case "QC,C": reply = rate(c.user, r, field(line, 3)); break;
            case "QZ,PA": reply = quotes ? r + ",OK" : r + ",NO," + b64("El servicio de presupuestos no est\u00e1 disponible en este momento. Comunicate con nosotros y te pasamos el importe."); break;
            case "QZ,SP": reply = destination(c.user, r, line); break;
            case "QZ,P": reply = price(r, field(line, 3), field(line, 4)); break;
            default: reply = "R" + cmd.charAt(1) + "," + id + ",?";
        }
        recent.put(key, new Object[]{now, reply});
        return reply;
    }

    private String login(Client c, String id, String auth) {
        c.user = null;
        if (updateUrl != null && updateUrl.length() > 0) {
            return "RL," + id + ",UPDATE," + updateUrl;
        }
        User u = users.get(auth);
        if (u == null) {
            return "RL," + id + ",BADID";
        }
        c.user = u;
        StringBuilder json = new StringBuilder("{\"v\":1,\"loc\":" + (localities.size() > 1 ? 1 : 0) +
                ",\"lstr\":\"Eleg\u00ed la localidad\",\"lselstr\":\"Localidad\",\"locdata\":[");
        for (Map.Entry<Integer, Locality> e : localities.entrySet()) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"n\":\"").append(e.getValue().name)
                    .append("\",\"c\":").append(e.getKey()).append("}");
        }
        return "RL," + id + ",OK," + b64(json + "]}");
    }

    private String register(String r, String number) {
        number = number.startsWith("_") ? number.substring(1) : number;
        String digits = number.replaceAll("[^0-9]", "");
        boolean valid = number.matches("\\+?[0-9 -]+") && (number.startsWith("+") ? digits.length() >= 8 && digits.length() <= 15 : digits.length() == 10);
        if (!valid) {
            return r + ",ERR," + hex(("El n\u00famero \"" + number + "\" no es un n\u00famero de tel\u00e9fono v\u00e1lido. Revis\u00e1 el prefijo y el n\u00famero.").getBytes(StandardCharsets.UTF_8));
        }
        int length = 4 + random.nextInt(3);
        String code = String.format("%0" + length + "d", random.nextInt((int) Math.pow(10, length)));
        printedCodes.put(number, code);
        pendingCodes.put(number, code);
        // No SMS is sent here. The code is only printed and kept for smsCode, which the tests read
        // in place of a received message.
        System.out.println("SMS a " + number + ": c\u00f3digo " + code);
        return r + ",OK";
    }

    private String verify(String r, String number, String code) {
        number = number.startsWith("_") ? number.substring(1) : number;
        String expected = pendingCodes.get(number);
        if (expected == null) {
            return r + ",ERR";
        }
        if (!expected.equals(code)) {
            return r + ",BAD";
        }
        pendingCodes.remove(number);
        User u = null;
        for (User existing : users.values()) {
            if (existing.number.equals(number)) {
                u = existing;
            }
        }
        if (u == null) {
            u = new User();
            u.number = number;
        }
        users.remove(u.auth);
        byte[] auth = new byte[8];
        random.nextBytes(auth);
        u.auth = HexFormat.of().formatHex(auth);
        users.put(u.auth, u);
        return r + ",OK," + u.auth;
    }

    private String suggest(String r, String text, int loc) {
        String t = norm(text);
        if (t.length() < 2) {
            return r + ",ERR";
        }
        List<Place> found = new ArrayList<>();
        for (Place p : places.values()) {
            if ((loc < 0 || p.loc == loc) && norm(p.name).contains(t)) {
                found.add(p);
            }
        }
        found.sort((a, b) -> Boolean.compare(!norm(a.name).startsWith(t), !norm(b.name).startsWith(t)));
        found = found.subList(0, Math.min(10, found.size()));
        StringBuilder reply = new StringBuilder(r + ",OK," + found.size() + ",5");
        for (Place p : found) {
            String where = localities.containsKey(p.loc) ? localities.get(p.loc).name : "";
            String description = p.ref ? "Lugar de referencia en " + where : p.name + " del " + p.from + " al " + p.to + " en " + where;
            reply.append(",").append(q(p.name)).append(",").append(p.code).append(",").append(p.ref ? 1 : 0)
                    .append(",").append(q(where)).append(",").append(q(description));
        }
        return reply.toString();
    }

    @SuppressWarnings("unchecked")
    private String check(User u, String r, String line) {
        String name = field(line, 3), height = field(line, 5);
        String text = height.length() > 0 && name.endsWith(" " + height) ? name.substring(0, name.length() - height.length() - 1) : name;
        Object res = resolve(field(line, 4), text, height, field(line, 6), field(line, 7), number(field(line, 8), -1));
        if (res instanceof String[]) {
            return r + ",BAD," + ((String[]) res)[0] + "," + q(((String[]) res)[1]);
        }
        List<Spot> spots = (List<Spot>) res;
        if (spots.size() > 1) {
            StringBuilder reply = new StringBuilder(r + ",ERR1," + spots.size() + ",3");
            for (Spot s : spots) {
                reply.append(",").append(q(s.name + " (" + localities.get(s.place.loc).name + ")")).append(",")
                        .append(s.place.code).append(",").append(s.place.ref ? "" : String.valueOf(s.height));
            }
            return reply.toString();
        }
        Spot s = spots.get(0);
        Locality l = localities.get(s.place.loc);
        if (!l.open) {
            return r + ",LOCKED," + q("Por el momento no prestamos servicio en " + l.name + ". Si necesit\u00e1s un m\u00f3vil, comunicate con la empresa.");
        }
        String repeat = "0";
        if (u != null) {
            u.lastCheck = s;
            for (Order o : u.orders) {
                if (o.state < FINISHED && o.spot.place == s.place && o.spot.height == s.height) {
                    repeat = "2";
                } else if (o.state < FINISHED && repeat.equals("0") && System.currentTimeMillis() - o.placed < 30 * 60000) {
                    repeat = "1";
                }
            }
        }
        Mobile m = nearestFree(s.lat, s.lng);
        String delay = "m\u00e1s de 20 minutos", note = "En este momento todos nuestros m\u00f3viles est\u00e1n ocupados. Tu pedido ser\u00e1 atendido apenas se libere uno.";
        if (m != null) {
            long minutes = 2 + Math.round(distance(m.lat, m.lng, s.lat, s.lng) / 500.0);
            delay = minutes + (minutes == 1 ? " minuto" : " minutos");
            note = "";
        }
        return r + ",OK," + s.place.code + "," + (s.place.ref ? "" : s.height) + "," + q(s.name) + "," + repeat + "," + q(delay) + "," +
                q(note) + "," + (s.corner != null ? s.corner.code : "") + "," + units(s.lat) + "," + units(s.lng);
    }

    private String place(User u, String r, String line) {
        if (u == null) {
            return r + ",ERR1," + q("Tu sesi\u00f3n no est\u00e1 iniciada. Cerr\u00e1 la aplicaci\u00f3n y volv\u00e9 a abrirla.");
        }
        String code = field(line, 3), height = field(line, 4);
        Spot s = u.lastCheck;
        if (s == null || !s.place.code.equals(code) || !(s.place.ref ? "" : String.valueOf(s.height)).equals(height)) {
            Object res = resolve(code, "", height, "", "", -1);
            s = res instanceof List && ((List<?>) res).size() == 1 ? (Spot) ((List<?>) res).get(0) : null;
        }
        if (s == null || !localities.get(s.place.loc).open) {
            return r + ",ERR1," + q("No pudimos ubicar la direcci\u00f3n del pedido. Volv\u00e9 a consultarla.");
        }
        if (u.orders.stream().filter(o -> o.state < FINISHED).count() >= 3) {
            return r + ",ERR1," + q("Ya ten\u00e9s 3 pedidos en curso. Si necesit\u00e1s otro m\u00f3vil, comunicate con la empresa.");
        }
        Order o = new Order();
        o.id = ++lastOrderId;
        o.user = u;
        o.spot = s;
        o.options = field(line, 5);
        o.message = field(line, 6);
        o.placed = System.currentTimeMillis();
        u.orders.add(o);
        // Dispatch is simulated. The nearest free mobile from datos.txt is assigned after
        // assignDelayMs, and the order then arrives and finishes after arriveDelayMs each.
        timer.schedule(() -> assign(o), assignDelayMs, TimeUnit.MILLISECONDS);
        return r + ",OK";
    }

    private String orders(User u, String r) {
        if (u == null) {
            return r + ",ERR";
        }
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (Order o : u.orders) {
            if (o.state < FINISHED) {
                count++;
                items.append(",").append(o.id).append(",").append(q(o.spot.name)).append(",").append(o.mobile == null ? "0" : o.mobile.number)
                        .append(",").append((System.currentTimeMillis() - o.placed) / 1000).append(",").append(units(o.spot.lat)).append(",")
                        .append(units(o.spot.lng)).append(",").append(q(o.mobile == null ? "" : o.mobile.vehicle)).append(",")
                        .append(q(o.mobile == null ? "" : o.mobile.driver));
            }
        }
        return r + ",OK," + count + ",8" + items;
    }

    private String cancel(User u, String r, String orderId) {
        Order o = find(u, orderId);
        if (o == null) {
            return r + ",STRERR," + q("No encontramos ese pedido.");
        }
        if (o.state == ARRIVED) {
            return r + ",STRERR," + q("El m\u00f3vil " + o.mobile.number + " ya est\u00e1 en tu domicilio. Si no lo vas a usar, avisale al chofer o comunicate con la empresa.");
        }
        if (o.state == FINISHED) {
            return r + ",STRERR," + q("Ese viaje ya fue realizado.");
        }
        if (o.mobile != null && o.state == ASSIGNED) {
            double[] at = where(o.mobile);
            o.mobile.lat = at[0];
            o.mobile.lng = at[1];
            o.mobile.order = null;
        }
        o.state = CANCELLED;
        return r + ",OK";
    }

    private String position(User u, String r, String orderId) {
        Order o = find(u, orderId);
        if (o == null || o.state == CANCELLED) {
            return r + ",ERR";
        }
        if (o.mobile == null) {
            return r + ",OK," + o.id + ",0,,";
        }
        double[] at = o.state == ASSIGNED ? where(o.mobile) : new double[]{o.spot.lat, o.spot.lng};
        return r + ",OK," + o.id + "," + o.mobile.number + "," + units(at[0]) + "," + units(at[1]);
    }

    private String photo(User u, String r, String orderId) {
        Order o = find(u, orderId);
        if (o == null || o.mobile == null) {
            return r + ",NO";
        }
        return r + ",OK," + o.mobile.number + "," + b64("D=" + hex(portrait(o.mobile.driver)));
    }

    private String trips(User u, String r) {
        if (u == null) {
            return r + ",1";
        }
        StringBuilder rows = new StringBuilder();
        for (int i = u.orders.size() - 1; i >= 0; i--) {
            Order o = u.orders.get(i);
            if (o.state == FINISHED && System.currentTimeMillis() - o.placed < 7 * 86400000L) {
                rows.append(rows.length() > 0 ? "," : "").append("{\"vr\":").append(o.id).append(",\"d\":\"").append(url(o.spot.name))
                        .append("\",\"m\":\"").append(o.mobile.number).append("\",\"md\":\"").append(url(o.mobile.vehicle))
                        .append("\",\"ch\":\"").append(url(o.mobile.driver)).append("\",\"fv\":").append(dosDate(o.placed))
                        .append(",\"c\":").append(o.rated ? 1 : 0).append("}");
            }
        }
        return r + ",2," + b64("{\"calif_notas\":\"" +
                url("Pod\u00e9s calificar los viajes de los \u00faltimos <b>7 d\u00edas</b>.") + "\",\"r\":[" + rows + "]}");
    }

    private String tripInfo(User u, String r, String tripId) {
        Order o = find(u, tripId);
        if (o == null || o.state != FINISHED) {
            return r + ",";
        }
        String info = "V=" + o.id;
        if (o.rated) {
            info += "&RM=" + o.rm + "&RC=" + o.rc + "&COM=" + o.con + "&BR=" + o.br + "&MSG=" + o.msg;
        }
        return r + "," + b64(info);
    }

    private String rate(User u, String r, String data) {
        Map<String, String> params = new HashMap<>();
        for (String pair : unb64(data).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Order o = find(u, params.getOrDefault("V", ""));
        if (o == null || o.state != FINISHED) {
            return r + ",2";
        }
        o.rm = number(params.get("RM"), 0);
        o.rc = number(params.get("RC"), 0);
        o.con = number(params.get("CON"), 0);
        o.br = number(params.get("BR"), 0);
        o.msg = params.getOrDefault("MSG", "");
        o.rated = true;
        return r + ",1";
    }

    @SuppressWarnings("unchecked")
    private String destination(User u, String r, String line) {
        Object res = resolve(field(line, 3), field(line, 6), field(line, 4), field(line, 5), field(line, 7), -1);
        if (!(res instanceof List)) {
            return r + ",BAD";
        }
        List<Spot> spots = new ArrayList<>((List<Spot>) res);
        if (spots.size() > 1 && u != null && u.lastCheck != null) {
            spots.removeIf(s -> s.place.loc != u.lastCheck.place.loc);
        }
        if (spots.size() != 1) {
            return r + ",BAD";
        }
        Spot s = spots.get(0);
        return r + ",OK," + units(s.lat) + "," + units(s.lng) + "," + q(s.name) + "," + s.place.code + "," +
                (s.place.ref ? "" : s.height) + "," + (s.corner != null ? s.corner.code : "");
    }

    private String price(String r, String mode, String meters) {
        double m;
        try {
            m = Double.parseDouble(meters);
        } catch (NumberFormatException e) {
            return r + ",ERR";
        }
        if (m < 0) {
            return r + ",ERR";
        }
        long amount = Math.round((baseFare + kmFare * m / 1000) / 10) * 10;
        String text = String.format(new Locale("es", "AR"), "Recorrido de <b>%.1f km</b>, unos <b>#M</b> de viaje.<br>Bajada de bandera $%.0f y $%.0f por km. El importe final puede variar seg\u00fan el recorrido y las esperas.",
                m / 1000, baseFare, kmFare);
        return r + "," + mode + "," + amount + "," + b64(text);
    }

    // Returns the matching spots, or {code, detail} of the reason why none matches.
    private Object resolve(String code, String text, String height, String cornerCode, String cornerText, int loc) {
        List<Place> found = lookup(code, text, loc, true);
        if (found.isEmpty()) {
            return new String[]{"CALLE", "No encontramos \"" + (code.length() > 0 ? code : text) + "\" entre las calles y lugares que conocemos."};
        }
        List<Place> corners = lookup(cornerCode, cornerText, loc, false);
        if (corners.isEmpty() && cornerCode.length() + cornerText.trim().length() > 0 && height.isEmpty()) {
            return new String[]{"ESQUINA", "No encontramos la esquina \"" + cornerText + "\"."};
        }
        int h = number(height, -1);
        List<Spot> spots = new ArrayList<>();
        String[] reason = null;
        for (Place p : found) {
            if (p.ref) {
                spots.add(spot(p, 0, null, p.lat1, p.lng1, p.name));
            } else if (h >= 0) {
                if (h < p.from || h > p.to) {
                    reason = new String[]{"ALTURA", "La altura " + h + " no existe en " + p.name + " (va del " + p.from + " al " + p.to + ")."};
                    continue;
                }
                double t = p.to == p.from ? 0 : (h - p.from) / (double) (p.to - p.from);
                Spot s = spot(p, h, null, p.lat1 + t * (p.lat2 - p.lat1), p.lng1 + t * (p.lng2 - p.lng1), p.name + " " + h);
                for (Place c : corners) {
                    Spot x = cross(p, c);
                    s = x != null && x.height == h ? x : s;
                }
                spots.add(s);
            } else if (!corners.isEmpty()) {
                int before = spots.size();
                for (Place c : corners) {
                    Spot x = cross(p, c);
                    if (x != null) {
                        spots.add(x);
                    }
                }
                if (spots.size() == before) {
                    reason = new String[]{"ESQUINA", p.name + " y " + corners.get(0).name + " no se cruzan."};
                }
            } else {
                reason = new String[]{"ALTURA", "Indic\u00e1 la altura o una esquina de " + p.name + "."};
            }
        }
        return spots.isEmpty() ? reason : spots;
    }

    private List<Place> lookup(String code, String text, int loc, boolean references) {
        List<Place> found = new ArrayList<>();
        String t = norm(text.replaceAll("\\(.*?\\)", ""));
        for (Place p : places.values()) {
            boolean match = code.length() > 0 ? p.code.equals(code) : t.length() > 0 && norm(p.name).contains(t) && (loc < 0 || p.loc == loc);
            if (match && (references || !p.ref)) {
                found.add(p);
            }
        }
        return found;
    }

    private Spot cross(Place a, Place b) {
        double dx1 = a.lng2 - a.lng1, dy1 = a.lat2 - a.lat1, dx2 = b.lng2 - b.lng1, dy2 = b.lat2 - b.lat1;
        double den = dx1 * dy2 - dy1 * dx2;
        if (a == b || b.ref || Math.abs(den) < 1e-12) {
            return null;
        }
        double t = ((b.lng1 - a.lng1) * dy2 - (b.lat1 - a.lat1) * dx2) / den;
        double u = ((b.lng1 - a.lng1) * dy1 - (b.lat1 - a.lat1) * dx1) / den;
        if (t < -0.001 || t > 1.001 || u < -0.001 || u > 1.001) {
            return null;
        }
        int h = (int) Math.round(a.from + Math.max(0, Math.min(1, t)) * (a.to - a.from));
        return spot(a, h, b, a.lat1 + t * dy1, a.lng1 + t * dx1, a.name + " y " + b.name);
    }

    private static Spot spot(Place p, int height, Place corner, double lat, double lng, String name) {
        Spot s = new Spot();
        s.place = p;
        s.height = height;
        s.corner = corner;
        s.lat = lat;
        s.lng = lng;
        s.name = name;
        return s;
    }

    private synchronized void assign(Order o) {
        if (o.state != DISPATCHING) {
            return;
        }
        Mobile m = nearestFree(o.spot.lat, o.spot.lng);
        if (m == null) {
            timer.schedule(() -> assign(o), assignDelayMs, TimeUnit.MILLISECONDS);
            return;
        }
        m.order = o;
        o.mobile = m;
        o.assigned = System.currentTimeMillis();
        o.state = ASSIGNED;
        push(o.user, "QN", "N," + q(o.spot.name) + "," + m.number);
        timer.schedule(() -> arrive(o), arriveDelayMs, TimeUnit.MILLISECONDS);
    }

    private synchronized void arrive(Order o) {
        if (o.state != ASSIGNED) {
            return;
        }
        o.state = ARRIVED;
        o.mobile.lat = o.spot.lat;
        o.mobile.lng = o.spot.lng;
        push(o.user, "QN", "D," + q(o.spot.name) + "," + o.mobile.number);
        timer.schedule(() -> finish(o), arriveDelayMs, TimeUnit.MILLISECONDS);
    }

    private synchronized void finish(Order o) {
        if (o.state == ARRIVED) {
            o.state = FINISHED;
            o.mobile.order = null;
        }
    }

    // Pushes wait in the user's list until the app acknowledges them, and are sent again at its next login.
    private void push(User u, String cmd, String rest) {
        int id = ++lastPushId;
        String line = cmd + "," + id + "," + rest;
        if (u != null) {
            u.pushes.put(id, line);
        }
        for (Client c : clients) {
            if (u == null ? c.user != null : c.user == u) {
                c.send(line);
            }
        }
    }

    private double[] where(Mobile m) {
        Order o = m.order;
        if (o == null || o.state != ASSIGNED) {
            return new double[]{m.lat, m.lng};
        }
        // The position is interpolated on a straight line toward the order over arriveDelayMs
        // rather than reported by a vehicle. For example, halfway through the delay it is half the
        // way there.
        double f = Math.min(1, (System.currentTimeMillis() - o.assigned) / (double) Math.max(1, arriveDelayMs));
        return new double[]{m.lat + f * (o.spot.lat - m.lat), m.lng + f * (o.spot.lng - m.lng)};
    }

    private Mobile nearestFree(double lat, double lng) {
        Mobile best = null;
        for (Mobile m : mobiles) {
            if (m.order == null && (best == null || distance(m.lat, m.lng, lat, lng) < distance(best.lat, best.lng, lat, lng))) {
                best = m;
            }
        }
        return best;
    }

    private static Order find(User u, String id) {
        if (u != null) {
            for (Order o : u.orders) {
                if (String.valueOf(o.id).equals(id)) {
                    return o;
                }
            }
        }
        return null;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long units(double degrees) {
        return Math.round(degrees * 60000);
    }

    private static long dosDate(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return (long) (c.get(Calendar.YEAR) - 1980) << 25 | (c.get(Calendar.MONTH) + 1) << 21 | c.get(Calendar.DAY_OF_MONTH) << 16 |
                c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
    }

    // A 32x32 PNG of a figure on a background coloured after the driver's name.
    private static byte[] portrait(String seed) {
        int background = 0x303030 | seed.hashCode() & 0xA0A0A0;
        byte[] raw = new byte[32 * 97];
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                double dx = x - 15.5;
                int rgb = dx * dx + (y - 11) * (y - 11) < 42 || dx * dx + (y - 34) * (y - 34) < 170 ? 0xF2F2F2 : background;
                raw[y * 97 + 1 + x * 3] = (byte) (rgb >> 16);
                raw[y * 97 + 2 + x * 3] = (byte) (rgb >> 8);
                raw[y * 97 + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        packed = Arrays.copyOf(packed, deflater.deflate(packed));
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(32).putInt(32).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", packed);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static String field(String line, int position) {
        String[] fields = line.split(SPLIT, -1);
        if (position >= fields.length || fields[position].isEmpty()) {
            return "";
        }
        String f = fields[position];
        return f.charAt(0) == '"' && f.length() >= 2 ? f.substring(1, f.length() - 1) : f;
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String norm(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    private static String q(String text) {
        return "\"" + text.replace('"', '\'') + "\"";
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String text) {
        try {
            return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String hex(byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    private static String url(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static class Locality {

        final String name;
        final boolean open;

        Locality(String name, boolean open) {
            this.name = name;
            this.open = open;
        }
    }

    private static class Place {

        String code, name;
        int loc, from, to;
        double lat1, lng1, lat2, lng2;
        boolean ref;
    }

    private static class Spot {

        Place place, corner;
        int height;
        double lat, lng;
        String name;
    }

    private static class Mobile {

        String number, vehicle, driver;
        double lat, lng;
        Order order;
    }

    private static class Order {

        long id, placed, assigned;
        int state = DISPATCHING, rm, rc, con, br;
        User user;
        Spot spot;
        Mobile mobile;
        String options, message, msg = "";
        boolean rated;
    }

    private static class User {

        String number, auth;
        final List<Order> orders = new ArrayList<>();
        final Map<Integer, String> pushes = new LinkedHashMap<>();
        Spot lastCheck;
    }

    private class Client implements Runnable {

        final Socket socket;
        volatile User user;

        Client(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.setSoTimeout(180000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    String text = line.startsWith("A") ? unb64(line.substring(1)) : line;
                    if (text.isEmpty()) {
                        continue;
                    }
                    String reply = handle(this, text);
                    if (reply != null) {
                        send(reply);
                    }
                    if (text.startsWith("QL") && user != null) {
                        synchronized (DispatchServer.this) {
                            user.pushes.values().forEach(this::send);
                        }
                    }
                }
            } catch (IOException e) {
            } finally {
                close();
            }
        }

        synchronized void send(String text) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(("A" + b64(text) + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
