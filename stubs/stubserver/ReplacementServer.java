// Stands in for the outside servers (MailChimp API 2.0/3.0 and OAuth, the photo service, the feedback form, Gravatar, the Facebook Graph) for tests and the start command.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

/**
 * One loopback HTTP server for every outside endpoint the app calls. All state lives in memory,
 * seeded from seed.json, and every reply is computed from that state and the request.
 */
public class ReplacementServer {
    /** The seed data, relative to the project root (Maven's working directory). */
    public static final String SEED = "stubs/stubserver/seed.json";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final HttpServer http;
    private final JSONObject account, templates, instagram, facebook;
    private final Map<String, JSONObject> lists = new LinkedHashMap<>(), campaigns = new LinkedHashMap<>();
    private final List<JSONObject> members, segments, comments, vips, gallery, pages, logins;
    private final List<JSONObject> entries = new ArrayList<>(), posts = new ArrayList<>();
    private final List<String> forms;
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), roles = new HashMap<>();
    private final Set<String> tokens = new HashSet<>(), igTokens = new HashSet<>();
    private int seq = 1000;

    public ReplacementServer(int port, String seedPath) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        JSONObject s;
        try (InputStream in = new FileInputStream(seedPath)) {
            s = new JSONObject(new String(read(in), "UTF-8"));
        }
        account = s.getJSONObject("account");
        templates = s.getJSONObject("templates");
        instagram = s.getJSONObject("instagram");
        facebook = s.getJSONObject("facebook");
        objects(arr(s, "lists")).forEach(l -> lists.put(l.optString("id"), l));
        objects(arr(s, "campaigns")).forEach(c -> campaigns.put(c.optString("id"), put(c, "archive_url", url() + "/archive/" + c.optString("id"))));
        members = objects(arr(s, "members"));
        segments = objects(arr(s, "segments"));
        comments = objects(arr(s, "comments"));
        vips = objects(arr(s, "vips"));
        gallery = objects(arr(s, "gallery"));
        logins = objects(arr(s, "logins"));
        pages = objects(arr(facebook, "pages"));
        forms = strings(arr(s, "forms"));
        for (JSONObject g : gallery) {
            String name = g.optString("name");
            images.put("/img/" + name, png(160, 120, color(g)));
            images.put("/img/thumb-" + name, png(40, 30, color(g)));
            put(g, "size", images.get("/img/" + name).length, "full", "/img/" + name, "thumb", "/img/thumb-" + name);
        }
        for (JSONObject m : objects(arr(instagram, "media"))) {
            images.put("/img/ig" + m.optString("id") + ".png", png(160, 160, color(m)));
            images.put("/img/ig" + m.optString("id") + "-low.png", png(80, 80, color(m)));
        }
        Stream.concat(pages.stream(), Stream.of(obj(facebook, "me"))).forEach(p -> images.put("/img/fb" + p.optString("id") + ".png", png(50, 50, color(p))));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on an ephemeral loopback port. */
    public static ReplacementServer start() throws IOException, JSONException {
        return start(0);
    }

    public static ReplacementServer start(int port) throws IOException, JSONException {
        return new ReplacementServer(port, SEED);
    }

    /** The value for the snap.server setting, e.g. http://127.0.0.1:PORT. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts the server on the port given as the first argument (else an ephemeral one) and prints its URL. */
    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    ////
    // Transport
    ////

    /** One request: method, path, query and form parameters, and the raw body. */
    private static class Call {
        final HttpExchange ex;
        final String method, path, body;
        final JSONObject params = new JSONObject();

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            byte[] raw = read(ex.getRequestBody());
            // The Graph SDK marks even a bodyless GET as gzip.
            body = new String(raw.length > 0 && "gzip".equalsIgnoreCase(header("Content-Encoding"))
                    ? read(new GZIPInputStream(new ByteArrayInputStream(raw))) : raw, "UTF-8");
            form(params, ex.getRequestURI().getRawQuery());
            if (String.valueOf(header("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                form(params, body);
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JSONObject json() throws JSONException {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    /** An error reply, thrown from anywhere; name and error are set for 2.0 errors. */
    private static class Fail extends RuntimeException {
        final int status;
        final Object body;
        final String name, error;

        Fail(int status, Object body, String name, String error) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
            this.name = name;
            this.error = error;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Call c = new Call(ex);
        try {
            route(c);
        } catch (Fail f) {
            json(c, f.status, f.body);
        } catch (Exception e) {
            json(c, 500, fail2(-91, "Unknown_Exception", e.toString()).body);
        }
    }

    private void route(Call c) throws Exception {
        String p = c.path;
        if (p.startsWith("/2.0/")) {
            json(c, 200, mc2(p.substring(5).replaceFirst("\\.json$", ""), "GET".equals(c.method) ? c.params : c.json()));
        } else if (p.startsWith("/3.0/")) {
            mc3(c);
        } else if (p.startsWith("/oauth2/")) {
            oauth(c);
        } else if (p.equals("/oauth/authorize")) {
            // The photo service's login: the token comes back in the redirect's fragment.
            String redirect = c.params.optString("redirect_uri"), token = UUID.randomUUID().toString().replace("-", "");
            if (redirect.isEmpty() || c.params.optString("client_id").isEmpty() || !"token".equals(c.params.optString("response_type"))) {
                throw new Fail(400, o("code", 400, "error_type", "OAuthException", "error_message", "Invalid client_id, redirect_uri or response_type"), null, null);
            }
            // No login page is shown and the client_id is not checked against any registered app.
            // Unlike the real photo service, the redirect returns a fresh token at once.
            igTokens.add(token);
            redirect(c, redirect + "#access_token=" + token);
        } else if (p.equals("/v1/users/self/media/recent")) {
            json(c, 200, media(c.params));
        } else if (p.startsWith("/api/v3/forms/")) {
            form(c);
        } else if (p.startsWith("/avatar/")) {
            avatar(c);
        } else if (images.containsKey(p)) {
            reply(c, 200, "image/png", images.get(p));
        } else if (p.startsWith("/archive/") && campaigns.containsKey(p.substring(9))) {
            reply(c, 200, "text/html; charset=utf-8", html(campaigns.get(p.substring(9))).getBytes("UTF-8"));
        } else {
            graph(c);
        }
    }

    private static void json(Call c, int status, Object body) throws IOException {
        reply(c, status, "application/json; charset=utf-8", String.valueOf(body).getBytes("UTF-8"));
    }

    private static void redirect(Call c, String location) throws IOException {
        c.ex.getResponseHeaders().set("Location", location);
        reply(c, 302, "text/plain", new byte[0]);
    }

    private static void reply(Call c, int status, String type, byte[] body) throws IOException {
        boolean none = body.length == 0 || status == 204 || "HEAD".equals(c.method);
        c.ex.getResponseHeaders().set("Content-Type", type);
        c.ex.sendResponseHeaders(status, none ? -1 : body.length);
        if (!none) {
            c.ex.getResponseBody().write(body);
        }
        c.ex.close();
    }

    ////
    // MailChimp 2.0: POST /2.0/<method>[.json] with a JSON body, or GET with query parameters
    ////

    private Object mc2(String method, JSONObject a) {
        String key = a.optString("apikey"), id = a.optString("id"), cid = a.optString("cid");
        check(validKey(key), 104, "Invalid_ApiKey", "Invalid MailChimp API key: " + key);
        JSONObject opts = obj(a, "opts"), contact = obj(account, "contact"), c;
        switch (method) {
            case "users/profile":
                return o("id", account.opt("user_id"), "name", contact.optString("fname") + " " + contact.optString("lname"),
                        "email", account.opt("login_email"), "username", account.opt("username"), "role", account.opt("role"),
                        "avatar", url() + "/avatar/" + md5(account.optString("login_email")) + "?s=96&d=404", "global_user_id", account.opt("user_id"),
                        "account_name", account.opt("account_name"), "dc_unique_id", account.opt("dc_unique_id"));
            case "helper/account-details":
                int sent = campaigns.values().stream().mapToInt(x -> arr(x, "sent").length()).sum();
                JSONObject details = o("user_id", account.opt("user_id"), "username", account.opt("username"), "member_since", account.opt("member_since"),
                        "is_approved", true, "is_trial", false, "timezone", "GMT", "plan_type", account.opt("plan_type"),
                        "emails_left", account.optInt("emails_limit") - sent, "pending_monthly", false, "affiliate_link", account.opt("affiliate_link"),
                        "contact", contact, "modules", new JSONArray(), "orders", new JSONArray(), "rewards", new JSONObject(), "integrations", new JSONArray());
                strings(arr(a, "exclude")).forEach(details::remove);
                return details;
            case "helper/chimp-chatter":
                return all(campaigns.values().stream().filter(x -> x.has("sent")).map(x -> o("type", "campaigns:sent",
                        "message", "\"" + x.optString("title") + "\" was sent to " + arr(x, "sent").length() + " subscribers", "url", x.opt("archive_url"),
                        "list_id", x.opt("list_id"), "campaign_id", x.opt("id"), "update_time", x.opt("send_time"))));
            case "helper/search-campaigns":
                String q = a.optString("query").toLowerCase(Locale.US), mark = Matcher.quoteReplacement(a.optString("snip_start")) + "$0"
                        + Matcher.quoteReplacement(a.optString("snip_end"));
                List<JSONObject> found = campaigns.values().stream().filter(x -> (x.optString("title") + " " + text(x)).toLowerCase(Locale.US).contains(q))
                        .map(x -> o("campaign", view2(x), "snippet", text(x).replaceFirst("(?i)" + Pattern.quote(q), mark))).collect(toList());
                return o("total", found.size(), "results", slice(found, a.optInt("offset"), 25));
            case "helper/search-members":
                String query = a.optString("query").toLowerCase(Locale.US);
                List<JSONObject> hits = members.stream().filter(m -> id.isEmpty() || id.equals(m.optString("list_id")))
                        .filter(m -> (m.optString("email") + " " + merge(m, "FNAME") + " " + merge(m, "LNAME")).toLowerCase(Locale.US).contains(query))
                        .map(this::member).collect(toList());
                List<JSONObject> exact = hits.stream().filter(m -> m.optString("email").equalsIgnoreCase(query)).collect(toList());
                return o("exact_matches", o("total", exact.size(), "members", new JSONArray(exact)),
                        "full_search", o("total", hits.size(), "members", slice(hits, a.optInt("offset"), 100)));

            case "campaigns/create":
                JSONObject options = obj(a, "options"), content = obj(a, "content");
                c = newCampaign(a.optString("type"), options.optString("list_id"), a.optJSONObject("segment_opts"));
                put(c, "title", options.optString("title", options.optString("subject")), "subject", options.opt("subject"),
                        "from_name", options.opt("from_name"), "from_email", options.opt("from_email"), "template_id", options.opt("template_id"),
                        "html", content.opt("html"), "sections", content.opt("sections"));
                return view2(c);
            case "campaigns/list":
                JSONObject f = obj(a, "filters");
                List<JSONObject> listed = campaigns.values().stream().filter(x -> in(f, "campaign_id", x.optString("id"))
                        && in(f, "list_id", x.optString("list_id")) && in(f, "status", x.optString("status")) && in(f, "type", x.optString("type")))
                        .map(this::view2).collect(toList());
                if (!"ASC".equalsIgnoreCase(a.optString("sort_dir"))) {
                    Collections.reverse(listed);
                }
                return put(data(listed, page(listed, a.optInt("start"), a.optInt("limit", 25))), "errors", new JSONArray());
            case "campaigns/send":
                send(campaign(cid));
                return o("complete", true);
            case "campaigns/send-test":
                test(campaign(cid), arr(a, "test_emails"), a.optString("send_type", "html"));
                return o("complete", true);
            case "campaigns/schedule":
                c = campaign(cid);
                check(a.optString("schedule_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), -100, "ValidationError", "schedule_time must be YYYY-MM-DD HH:II:SS");
                check(c.optString("status").equals("save") && !html(c).isEmpty(), 313, "Campaign_InvalidStatus", "Campaign " + cid + " cannot be scheduled now");
                // Only the status and time are stored; nothing sends the campaign when that time
                // arrives, unlike the real service.
                put(c, "status", "schedule", "send_time", a.optString("schedule_time"));
                return o("complete", true);
            case "campaigns/content":
                c = campaign(cid);
                return o("html", html(c), "text", text(c));

            case "reports/summary":
                return summary(sentCampaign(cid));
            case "reports/opened":
                // Nothing here opens a sent mail, so no campaign has opens.
                sentCampaign(cid);
                return o("total", 0, "data", new JSONArray());
            case "reports/unsubscribes":
                List<JSONObject> gone = sentTo(sentCampaign(cid)).stream().filter(m -> m.optString("status").equals("unsubscribed"))
                        .map(m -> o("member", member(m), "reason", "NORMAL", "reason_text", "")).collect(toList());
                return data(gone, page(gone, opts.optInt("start"), opts.optInt("limit", 1000)));
            case "reports/clicks":
                List<String> links = links(sentCampaign(cid));
                // Each distinct href in the stored HTML is listed with all counts fixed at zero,
                // because clicks are never recorded here.
                return o("total", all(links.stream().map(u -> o("url", u, "tid", links.indexOf(u), "clicks", 0, "clicks_a", 0, "clicks_b", 0,
                        "unique", 0, "unique_a", 0, "unique_b", 0))), "a", new JSONArray(), "b", new JSONArray());
            case "reports/click-detail":
                check(a.optInt("tid", -1) >= 0 && a.optInt("tid") < links(sentCampaign(cid)).size(), -100, "ValidationError", "Invalid tid: " + a.opt("tid"));
                return o("total", 0, "data", new JSONArray());
            case "reports/member-activity":
                JSONObject done = sentCampaign(cid);
                return batch(done.optString("list_id"), arr(a, "emails"),
                        m -> has(arr(done, "sent"), m.opt("leid")) ? o("email", ident(m), "activity", activity(m, done)) : null);

            case "lists/list":
                JSONObject lf = obj(a, "filters");
                List<JSONObject> ls = lists.values().stream().filter(l -> in(lf, "list_id", l.optString("id"))
                        && l.optString("name").toLowerCase(Locale.US).contains(lf.optString("list_name").toLowerCase(Locale.US)))
                        .map(this::listView).collect(toList());
                return put(data(ls, page(ls, a.optInt("start"), a.optInt("limit", 25))), "errors", new JSONArray());
            case "lists/segments":
                list(id);
                String type = a.optString("type");
                List<JSONObject> mine = segments.stream().filter(g -> g.optString("list_id").equals(id)).collect(toList());
                return o("static", all(mine.stream().filter(g -> g.has("leids") && !type.equals("saved")).map(g -> o("id", g.opt("id"),
                                "name", g.opt("name"), "member_count", arr(g, "leids").length(), "created_date", g.opt("created_date"),
                                "last_update", g.opt("created_date"), "last_reset", g.opt("created_date")))),
                        "saved", all(mine.stream().filter(g -> !g.has("leids") && !type.equals("static")).map(g -> o("id", g.opt("id"),
                                "name", g.opt("name"), "segment_opts", g.opt("segment_opts"), "segment_text", segmentText(obj(g, "segment_opts"))))));
            case "lists/segment-test":
                return o("total", audience(list(a.optString("list_id")).optString("id"), a.optJSONObject("options")).size());
            case "lists/members":
                List<JSONObject> ms = inList(list(id).optString("id"), a.optString("status", "subscribed")).stream()
                        .filter(m -> inSegment(m, opts.optJSONObject("segment"))).map(this::member).collect(toList());
                return data(ms, page(ms, opts.optInt("start"), Math.min(100, opts.optInt("limit", 25))));
            case "lists/member-info":
                return batch(list(id).optString("id"), arr(a, "emails"), this::member);
            case "lists/member-activity":
                return batch(list(id).optString("id"), arr(a, "emails"), m -> o("email", ident(m), "activity", activity(m, null)));
            case "lists/static-segment-add":
                String name = a.optString("name");
                list(id);
                check(!name.isEmpty() && segments.stream().noneMatch(g -> g.optString("list_id").equals(id) && g.optString("name").equals(name)),
                        -100, "ValidationError", "A new segment needs a name not in use: " + name);
                segments.add(o("id", ++seq, "list_id", id, "type", "static", "name", name, "leids", new JSONArray(), "created_date", now()));
                return o("id", seq);
            case "lists/static-segment-members-add":
                JSONObject seg = segment(list(id).optString("id"), a.optInt("seg_id"));
                check(seg.has("leids"), -100, "ValidationError", "Segment " + seg.opt("id") + " is not a static segment");
                JSONObject added = batch(id, arr(a, "batch"), m -> {
                    if (!has(arr(seg, "leids"), m.opt("leid"))) {
                        arr(seg, "leids").put(m.optInt("leid"));
                    }
                    return ident(m);
                });
                added.remove("data");
                return added;
            case "lists/merge-vars":
                JSONArray vars = new JSONArray();
                for (String listId : strings(arr(a, "id"))) {
                    List<String> tags = mergeTags(list(listId).optString("id"));
                    vars.put(o("id", listId, "name", lists.get(listId).opt("name"), "merge_vars", all(tags.stream().map(t -> o("tag", t, "id", tags.indexOf(t),
                            "name", t.equals("EMAIL") ? "Email Address" : t.equals("FNAME") ? "First Name" : t.equals("LNAME") ? "Last Name" : t,
                            "req", t.equals("EMAIL"), "field_type", t.equals("EMAIL") ? "email" : "text", "public", true, "show", true,
                            "order", String.valueOf(tags.indexOf(t) + 1), "default", "", "helptext", "", "size", "25")))));
                }
                return o("success_count", vars.length(), "error_count", 0, "data", vars, "errors", new JSONArray());
            case "lists/interest-groupings":
                JSONArray groupings = arr(list(id), "groupings");
                check(groupings.length() > 0, 211, "List_InvalidOption", "This list does not have interest groups enabled");
                return groupings;
            case "lists/locations":
                List<JSONObject> subs = inList(list(id).optString("id"), "subscribed");
                Map<String, Long> countries = subs.stream().filter(m -> m.has("cc")).collect(groupingBy(m -> m.optString("cc"), TreeMap::new, counting()));
                return all(countries.entrySet().stream().map(e -> o("country", new Locale("", e.getKey()).getDisplayCountry(Locale.US),
                        "cc", e.getKey(), "percent", e.getValue() * 100.0 / subs.size(), "total", e.getValue())));
            case "lists/clients":
                list(id);
                // Always empty, whatever the list's members are, whereas the real report breaks
                // opens down by mail client.
                return o("desktop", o("penetration", 0, "clients", new JSONArray()), "mobile", o("penetration", 0, "clients", new JSONArray()));
            case "lists/growth-history":
                Map<String, Long> months = inList(list(id).optString("id"), null).stream()
                        .collect(groupingBy(m -> m.optString("timestamp").substring(0, 7), TreeMap::new, counting()));
                JSONArray history = new JSONArray();
                long existing = 0;
                for (Map.Entry<String, Long> e : months.entrySet()) {
                    // Imports are fixed at zero. Every member, whatever its status, counts as an
                    // opt-in in the month taken from the first seven characters of its timestamp
                    // (for example 2xxx-MM).
                    history.put(o("month", e.getKey(), "existing", existing, "imports", 0, "optins", e.getValue()));
                    existing += e.getValue();
                }
                return history;
            case "lists/subscribe":
                JSONObject email = obj(a, "email"), sub = find(list(id).optString("id"), email);
                check(sub == null || a.optBoolean("update_existing"), 214, "List_AlreadySubscribed", email.optString("email") + " is already subscribed");
                check(sub != null || EMAIL.matcher(email.optString("email")).matches(), -100, "ValidationError", "An email address needs a single @ and a domain");
                if (sub == null) {
                    // With double_optin, which defaults to true, the member stays pending. No
                    // confirmation mail is sent here, and nothing ever moves the member to
                    // subscribed.
                    members.add(sub = o("leid", ++seq, "id", Integer.toHexString(seq * 40503), "list_id", id, "email", email.optString("email"),
                            "status", a.optBoolean("double_optin", true) ? "pending" : "subscribed", "timestamp", now(), "merges", new JSONObject()));
                }
                return update(sub, a);
            case "lists/update-member":
                JSONObject who = find(list(id).optString("id"), obj(a, "email"));
                check(who != null, 232, "Email_NotExists", "There is no record of " + a.opt("email") + " in the database");
                return update(who, a);

            case "vip/add":
                return batch(list(id).optString("id"), arr(a, "emails"), x -> {
                    if (vip(x) == null) {
                        vips.add(o("list_id", x.opt("list_id"), "leid", x.opt("leid")));
                    }
                    return ident(x);
                });
            case "vip/del":
                return batch(list(id).optString("id"), arr(a, "emails"), x -> vips.remove(vip(x)) ? ident(x) : null);
            case "vip/members":
                return all(members.stream().filter(x -> vip(x) != null).map(x -> put(ident(x), "id", x.opt("id"), "list_id", x.opt("list_id"),
                        "list_name", lists.get(x.optString("list_id")).opt("name"), "member_rating", 2)));
            case "vip/activity":
                JSONArray acts = new JSONArray();
                members.stream().filter(x -> vip(x) != null).forEach(x -> objects(activity(x, null)).forEach(e -> acts.put(put(e,
                        "unique_id", e.opt("campaign_id"), "title", obj(e, "campaign_data").opt("title"), "email", x.opt("email"),
                        "list_name", lists.get(x.optString("list_id")).opt("name")))));
                return acts;

            case "neapolitan/comments":
                String on = campaign(cid).optString("id");
                return thread(x -> on.equals(x.optString("cid")) && !x.has("parent"));
            case "neapolitan/commentsReplies":
                String parent = comment(a.optString("cmid")).optString("id");
                return thread(x -> parent.equals(x.optString("parent")));
            case "neapolitan/commentsCreate":
            case "neapolitan/commentsReplyCreate":
                JSONObject to = method.endsWith("ReplyCreate") ? comment(a.optString("cmid")) : null;
                String campaignId = to != null ? to.optString("cid") : campaign(cid).optString("id");
                check(!a.optString("message").isEmpty(), -100, "ValidationError", "message must not be empty");
                JSONObject made = o("id", String.valueOf(++seq), "cid", campaignId, "parent", to == null ? null : to.opt("id"),
                        "message", a.optString("message"), "author", contact.optString("fname") + " " + contact.optString("lname"),
                        "created", now(), "resolved", false);
                comments.add(made);
                return made;

            case "gallery/list":
                List<JSONObject> shown = gallery.stream().map(this::image).collect(toList());
                return data(shown, page(shown, opts.optInt("start"), opts.optInt("limit", 25)));
            case "gallery/upload":
                byte[] image = base64(a.optString("image"));
                check(!a.optString("name").isEmpty() && image.length > 0, -100, "ValidationError", "name and a base64 image are required");
                String path = "/img/" + (++seq) + "-" + a.optString("name").replaceAll("[^\\w.-]", "_");
                images.put(path, image);
                // The uploaded image also serves as its own thumb; no smaller copy is made, unlike
                // the seeded gallery entries, which get a 40x30 thumbnail.
                JSONObject g = o("id", seq, "name", a.optString("name"), "time", now(), "size", image.length, "full", path, "thumb", path);
                gallery.add(g);
                return image(g);
            default:
                throw fail2(-32601, "Invalid_Method", "\"" + method + "\" is not a valid method");
        }
    }

    private boolean validKey(String key) {
        int dash = key.lastIndexOf('-');
        return dash > 0 && key.substring(dash + 1).equals(account.optString("dc"))
                && (key.equals(account.optString("apikey")) || tokens.contains(key.substring(0, dash)));
    }

    private static void check(boolean ok, int code, String name, String error) {
        if (!ok) {
            throw fail2(code, name, error);
        }
    }

    private static Fail fail2(int code, String name, String error) {
        return new Fail(500, o("status", "error", "code", code, "name", name, "error", error), name, error);
    }

    private JSONObject list(String id) {
        check(lists.containsKey(id), 200, "List_DoesNotExist", "Invalid MailChimp List ID: " + id);
        return lists.get(id);
    }

    private JSONObject campaign(String cid) {
        check(campaigns.containsKey(cid), 300, "Campaign_DoesNotExist", "Invalid Campaign ID: " + cid);
        return campaigns.get(cid);
    }

    private JSONObject sentCampaign(String cid) {
        check(campaign(cid).has("sent"), 301, "Campaign_StatsNotAvailable", "Statistics are only available for sent campaigns");
        return campaigns.get(cid);
    }

    private JSONObject comment(String id) {
        return comments.stream().filter(x -> x.optString("id").equals(id)).findFirst()
                .orElseThrow(() -> fail2(-100, "ValidationError", "Invalid comment id: " + id));
    }

    private JSONObject thread(Predicate<JSONObject> which) {
        List<JSONObject> found = comments.stream().filter(which).collect(toList());
        return data(found, new JSONArray(found));
    }

    private JSONObject segment(String listId, int id) {
        return segments.stream().filter(g -> g.optString("list_id").equals(listId) && g.optInt("id") == id).findFirst()
                .orElseThrow(() -> fail2(-100, "ValidationError", "List " + listId + " has no segment " + id));
    }

    private JSONObject vip(JSONObject m) {
        return vips.stream().filter(x -> x.optInt("leid") == m.optInt("leid")).findFirst().orElse(null);
    }

    /** Members of a list with the given status (any when null). */
    private List<JSONObject> inList(String listId, String status) {
        return members.stream().filter(m -> m.optString("list_id").equals(listId) && (status == null || status.equals(m.optString("status"))))
                .collect(toList());
    }

    /** The member of the list named by {email}, {euid} or {leid}, or null. */
    private JSONObject find(String listId, JSONObject e) {
        return inList(listId, null).stream().filter(m -> m.optString("email").equalsIgnoreCase(e.optString("email"))
                || m.optString("id").equals(e.optString("euid")) || m.optString("leid").equals(e.optString("leid"))).findFirst().orElse(null);
    }

    /** Subscribed members of the list that the segment options (saved_segment_id, or match and conditions) select. */
    private List<JSONObject> audience(String listId, JSONObject segmentOpts) {
        return inList(listId, "subscribed").stream().filter(m -> inSegment(m, segmentOpts)).collect(toList());
    }

    private boolean inSegment(JSONObject m, JSONObject opts) {
        if (opts != null && opts.has("saved_segment_id")) {
            JSONObject g = segment(m.optString("list_id"), opts.optInt("saved_segment_id"));
            return g.has("leids") ? has(arr(g, "leids"), m.opt("leid")) : inSegment(m, obj(g, "segment_opts"));
        }
        List<JSONObject> conditions = opts == null ? Collections.emptyList() : objects(arr(opts, "conditions"));
        return conditions.isEmpty() || ("any".equals(opts.optString("match"))
                ? conditions.stream().anyMatch(k -> holds(m, k)) : conditions.stream().allMatch(k -> holds(m, k)));
    }

    /** One condition: field (EMAIL or a merge tag), op (eq, ne, starts, ends, else contains) and value. */
    private static boolean holds(JSONObject m, JSONObject condition) {
        String field = condition.optString("field"), want = condition.optString("value").toLowerCase(Locale.US);
        String value = (field.equalsIgnoreCase("EMAIL") ? m.optString("email") : merge(m, field)).toLowerCase(Locale.US);
        switch (condition.optString("op")) {
            case "eq":
                return value.equals(want);
            case "ne":
                return !value.equals(want);
            case "starts":
                return value.startsWith(want);
            case "ends":
                return value.endsWith(want);
            default:
                return value.contains(want);
        }
    }

    private static String segmentText(JSONObject opts) {
        return objects(arr(opts, "conditions")).stream().map(k -> k.optString("field") + " " + k.optString("op") + " " + k.optString("value"))
                .collect(joining("any".equals(opts.optString("match")) ? " or " : " and "));
    }

    private static String merge(JSONObject m, String tag) {
        return obj(m, "merges").optString(tag);
    }

    private List<String> mergeTags(String listId) {
        Set<String> tags = new LinkedHashSet<>(Collections.singleton("EMAIL"));
        inList(listId, null).forEach(m -> tags.addAll(strings(obj(m, "merges").names())));
        return new ArrayList<>(tags);
    }

    private JSONObject member(JSONObject m) {
        // member_rating is fixed at 2, where the real service rates each member by engagement.
        JSONObject v = put(copy(m), "euid", m.opt("id"), "email_type", m.optString("email_type", "html"),
                "list_name", lists.get(m.optString("list_id")).opt("name"), "member_rating", 2);
        put(obj(v, "merges"), "EMAIL", m.opt("email"));
        v.remove("avatar");
        return v;
    }

    private static JSONObject ident(JSONObject m) {
        return o("email", m.opt("email"), "euid", m.opt("id"), "leid", m.opt("leid"));
    }

    /** Applies the merge_vars (with new-email) and email_type of a subscribe or update call. */
    private static JSONObject update(JSONObject m, JSONObject a) {
        JSONObject vars = obj(a, "merge_vars");
        for (String k : strings(vars.names())) {
            if (k.equals("new-email")) {
                put(m, "email", vars.opt(k));
            } else if (!k.matches("EMAIL|groupings")) {
                put(obj(m, "merges"), k, vars.opt(k));
            }
        }
        return ident(a.has("email_type") ? put(m, "email_type", a.opt("email_type")) : m);
    }

    /** Runs op on each member named in emails; like 2.0, the reply counts the results and lists the misses. */
    private JSONObject batch(String listId, JSONArray emails, Function<JSONObject, Object> op) {
        JSONArray data = new JSONArray(), errors = new JSONArray();
        for (JSONObject e : objects(emails)) {
            JSONObject m = find(listId, e);
            Object r = m == null ? null : op.apply(m);
            if (r == null) {
                errors.put(o("email", e, "code", 232, "error", "There is no record of " + e + " in list " + listId));
            } else {
                data.put(r);
            }
        }
        return o("success_count", data.length(), "error_count", errors.length(), "errors", errors, "data", data);
    }

    /** The sends a member received, from every sent campaign (or only the given one). */
    private JSONArray activity(JSONObject m, JSONObject only) {
        return all(campaigns.values().stream().filter(c -> has(arr(c, "sent"), m.opt("leid")) && (only == null || only == c))
                .map(c -> o("action", "sent", "timestamp", c.opt("send_time"), "url", c.opt("archive_url"), "type", c.opt("type"),
                        "campaign_id", c.opt("id"), "campaign_data", o("id", c.opt("id"), "title", c.opt("title")))));
    }

    private JSONObject listView(JSONObject l) {
        String id = l.optString("id");
        return put(copy(l), "stats", o("member_count", inList(id, "subscribed").size(), "unsubscribe_count", inList(id, "unsubscribed").size(),
                "cleaned_count", inList(id, "cleaned").size(), "merge_var_count", mergeTags(id).size(), "grouping_count", 0, "group_count", 0,
                "campaign_count", campaigns.values().stream().filter(c -> id.equals(c.optString("list_id"))).count()));
    }

    private JSONObject image(JSONObject g) {
        return put(copy(g), "full", url() + g.optString("full"), "thumb", url() + g.optString("thumb"), "type", "image");
    }

    ////
    // Campaigns: one store for 2.0 and 3.0
    ////

    private JSONObject newCampaign(String type, String listId, JSONObject segmentOpts) {
        check(type.matches("regular|plaintext|absplit|rss|auto|variate"), -100, "ValidationError", "Invalid campaign type: " + type);
        audience(list(listId).optString("id"), segmentOpts);
        String id = String.format("%010x", ++seq * 65537L);
        campaigns.put(id, o("id", id, "web_id", seq, "type", type, "status", "save", "create_time", now(), "archive_url", url() + "/archive/" + id,
                "list_id", listId, "segment_opts", segmentOpts, "tests_sent", 0));
        return campaigns.get(id);
    }

    private void send(JSONObject c) {
        check(c.optString("status").matches("save|schedule"), 313, "Campaign_InvalidStatus", "This campaign has already been sent");
        check(!html(c).isEmpty(), 311, "Campaign_InvalidContent", "This campaign has no content yet");
        List<JSONObject> to = audience(c.optString("list_id"), c.optJSONObject("segment_opts"));
        check(!to.isEmpty(), -100, "ValidationError", "This campaign has no recipients");
        // No mail goes out. Sending only sets the status and time and stores, under sent, the
        // leids of the audience at that moment; every report reads that list back.
        put(c, "status", "sent", "send_time", now(), "sent", all(to.stream().map(m -> m.opt("leid"))));
    }

    private void test(JSONObject c, JSONArray emails, String sendType) {
        String bad = strings(emails).stream().filter(e -> !EMAIL.matcher(e).matches()).findFirst().orElse(emails.length() == 0 ? "(none)" : null);
        check(bad == null, -100, "ValidationError", "\"" + bad + "\" is not a valid email address");
        check(sendType.matches("html|text|plaintext"), -100, "ValidationError", "Invalid send_type: " + sendType);
        check(!html(c).isEmpty(), 311, "Campaign_InvalidContent", "This campaign has no content yet");
        // Test emails are only counted and stored on the campaign; none is delivered.
        put(c, "tests_sent", c.optInt("tests_sent") + emails.length(), "test_emails", emails);
    }

    private List<JSONObject> sentTo(JSONObject c) {
        return members.stream().filter(m -> has(arr(c, "sent"), m.opt("leid"))).collect(toList());
    }

    /** The stored HTML, or the stored template sections one block each (in the template's order), kept literally. */
    private String html(JSONObject c) {
        JSONObject sections = c.optJSONObject("sections");
        if (c.has("html") || sections == null) {
            return c.optString("html");
        }
        Set<String> names = new LinkedHashSet<>(strings(obj(templates, "sections").names()));
        names.addAll(strings(sections.names()));
        return names.stream().filter(sections::has).map(n -> "<div mc:edit=\"" + n + "\">" + sections.optString(n) + "</div>")
                .collect(joining("", "<html><body>", "</body></html>"));
    }

    private String text(JSONObject c) {
        return html(c).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    private List<String> links(JSONObject c) {
        Set<String> out = new LinkedHashSet<>();
        for (Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html(c)); m.find(); ) {
            out.add(m.group(1));
        }
        return new ArrayList<>(out);
    }

    private JSONObject summary(JSONObject c) {
        int sent = arr(c, "sent").length(), gone = (int) sentTo(c).stream().filter(m -> m.optString("status").equals("unsubscribed")).count();
        return o("id", c.opt("id"), "emails_sent", sent, "unsubscribed", gone, "hard_bounces", 0, "soft_bounces", 0,
                "abuse_reports", 0, "forwards_count", 0, "forwards_opens", 0, "syntax_errors", 0, "opens", o("opens_total", 0, "unique_opens", 0),
                "clicks", o("clicks_total", 0, "unique_clicks", 0, "unique_subscriber_clicks", 0),
                "facebook_likes", o("recipient_likes", 0, "unique_likes", 0, "facebook_likes", 0),
                "timeseries", new JSONArray().put(o("timestamp", c.optString("send_time").substring(0, 13) + ":00:00", "emails_sent", sent,
                        "unique_opens", 0, "recipients_click", 0)));
    }

    /** A campaign as 2.0 lists it. */
    private JSONObject view2(JSONObject c) {
        JSONObject v = copy(c), segmentOpts = c.optJSONObject("segment_opts");
        Arrays.asList("html", "sections", "sent", "test_emails").forEach(v::remove);
        put(v, "emails_sent", arr(c, "sent").length(), "list_name", lists.get(c.optString("list_id")).opt("name"),
                "segment_text", segmentOpts == null ? null : segmentText(segmentOpts));
        return c.has("sent") ? put(v, "summary", summary(c)) : v;
    }

    /** A campaign as 3.0 returns it. */
    private JSONObject view3(JSONObject c) {
        return o("id", c.opt("id"), "web_id", c.opt("web_id"), "type", c.opt("type"), "create_time", c.opt("create_time"),
                "archive_url", c.opt("archive_url"), "status", c.opt("status"), "send_time", c.opt("send_time"),
                "emails_sent", arr(c, "sent").length(), "content_type", "template",
                "recipients", o("list_id", c.opt("list_id"), "list_name", lists.get(c.optString("list_id")).opt("name"), "segment_opts", c.opt("segment_opts"),
                        "recipient_count", audience(c.optString("list_id"), c.optJSONObject("segment_opts")).size()),
                "settings", o("subject_line", c.opt("subject"), "title", c.opt("title"), "from_name", c.opt("from_name"),
                        "reply_to", c.opt("from_email"), "inline_css", c.optBoolean("inline_css"), "template_id", c.opt("template_id")),
                "tracking", c.opt("tracking"), "social_card", c.opt("social_card"));
    }

    ////
    // MailChimp 3.0: HTTP Basic with the api key as password
    ////

    private void mc3(Call c) throws Exception {
        String auth = String.valueOf(c.header("Authorization")), pair = auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8") : "";
        if (!validKey(pair.substring(pair.indexOf(':') + 1))) {
            throw fail3(401, "API Key Invalid", "Your API key may be invalid, or you've attempted to access the wrong datacenter.");
        }
        String[] p = c.path.substring(5).split("/");
        JSONObject b = c.json(), x;
        try {
            switch (c.method + " " + c.path.substring(4).replaceFirst("^/(\\w+)/[^/]+", "/$1/*")) {
                case "GET /templates/*/default-content":
                    template(p[1]);
                    json(c, 200, o("sections", copy(obj(templates, "sections"))));
                    return;
                case "POST /campaigns":
                    x = newCampaign(b.optString("type"), obj(b, "recipients").optString("list_id"), obj(b, "recipients").optJSONObject("segment_opts"));
                    json(c, 200, view3(apply3(x, b)));
                    return;
                case "PATCH /campaigns/*":
                    x = campaign(p[1]);
                    check(x.optString("status").equals("save"), 313, "Campaign_InvalidStatus", "A campaign that was sent cannot be changed");
                    json(c, 200, view3(apply3(x, b)));
                    return;
                case "PUT /campaigns/*/content":
                    x = campaign(p[1]);
                    JSONObject t = b.optJSONObject("template");
                    if (t != null) {
                        template(t.optString("id"));
                        put(x, "template_id", t.optInt("id"), "sections", obj(t, "sections")).remove("html");
                    } else if (b.has("html")) {
                        put(x, "html", b.optString("html")).remove("sections");
                    } else {
                        throw fail3(400, "Invalid Resource", "The content needs a template or html");
                    }
                    // falls through: the reply is the stored content
                case "GET /campaigns/*/content":
                    x = campaign(p[1]);
                    json(c, 200, o("html", html(x), "plain_text", text(x)));
                    return;
                case "POST /campaigns/*/actions/test":
                    test(campaign(p[1]), arr(b, "test_emails"), b.optString("send_type"));
                    reply(c, 204, "application/json", new byte[0]);
                    return;
                case "POST /campaigns/*/actions/send":
                    send(campaign(p[1]));
                    reply(c, 204, "application/json", new byte[0]);
                    return;
                default:
                    throw fail3(404, "Resource Not Found", "The requested resource could not be found.");
            }
        } catch (Fail f) {
            // The shared campaign code fails in 2.0 form; 3.0 sends its own error shape.
            throw f.name == null ? f : fail3(f.name.equals("Campaign_DoesNotExist") ? 404 : 400, f.name, f.error);
        }
    }

    private Fail fail3(int status, String title, String detail) {
        return new Fail(status, o("type", url() + "/errors", "title", title, "status", status, "detail", detail, "instance", ""), null, null);
    }

    private void template(String id) {
        if (!id.matches("\\d{1,9}") || Integer.parseInt(id) < templates.optInt("first") || Integer.parseInt(id) > templates.optInt("last")) {
            throw fail3(404, "Resource Not Found", "There is no template " + id);
        }
    }

    private JSONObject apply3(JSONObject c, JSONObject b) {
        JSONObject r = b.optJSONObject("recipients"), s = b.optJSONObject("settings");
        if (r != null) {
            audience(list(r.optString("list_id")).optString("id"), r.optJSONObject("segment_opts"));
            put(c, "list_id", r.optString("list_id"), "segment_opts", r.optJSONObject("segment_opts"));
        }
        if (s != null) {
            put(c, "subject", s.opt("subject_line"), "title", s.opt("title"), "from_name", s.opt("from_name"), "from_email", s.opt("reply_to"),
                    "inline_css", s.optBoolean("inline_css"));
        }
        for (String k : new String[]{"type", "tracking", "social_card"}) {
            put(c, k, b.has(k) ? b.opt(k) : c.opt(k));
        }
        return c;
    }

    ////
    // OAuth 2 of the mail service
    ////

    private void oauth(Call c) throws IOException {
        JSONObject a = c.params;
        String token = UUID.randomUUID().toString().replace("-", ""), auth = String.valueOf(c.header("Authorization"));
        if (c.path.equals("/oauth2/authorize")) {
            // The login page's user: the account's own login, or another seeded login named by the login parameter.
            String login = a.optString("login", account.optString("username"));
            JSONObject user = Stream.concat(Stream.of(account), logins.stream()).filter(u -> login.equals(u.optString("username"))).findFirst().orElse(null);
            if (!"code".equals(a.optString("response_type")) || a.optString("client_id").isEmpty() || a.optString("redirect_uri").isEmpty() || user == null) {
                throw new Fail(400, o("error", "invalid_request"), null, null);
            }
            codes.put(token, a.optString("client_id") + " " + a.optString("redirect_uri"));
            roles.put(token, user.optString("role"));
            redirect(c, a.optString("redirect_uri") + (a.optString("redirect_uri").contains("?") ? "&" : "?") + "code=" + token);
        } else if (c.path.equals("/oauth2/token") && "POST".equals(c.method)) {
            String issued = codes.remove(a.optString("code"));
            // Only grant_type and the client_id and redirect_uri pair bound to the code are
            // compared. No client secret is checked, unlike the real token endpoint.
            if (!"authorization_code".equals(a.optString("grant_type")) || !String.valueOf(issued).equals(a.optString("client_id") + " " + a.optString("redirect_uri"))) {
                throw new Fail(400, o("error", "invalid_grant"), null, null);
            }
            tokens.add(token);
            roles.put(token, roles.remove(a.optString("code")));
            json(c, 200, o("access_token", token, "expires_in", 0, "scope", JSONObject.NULL));
        } else if (c.path.equals("/oauth2/metadata")) {
            if (!auth.startsWith("OAuth ") || !tokens.contains(auth.substring(6).trim())) {
                throw new Fail(401, o("error", "invalid_token"), null, null);
            }
            json(c, 200, o("dc", account.opt("dc"), "role", roles.get(auth.substring(6).trim()), "accountname", account.opt("account_name"),
                    "user_id", account.opt("user_id"), "login", o("email", account.opt("login_email"), "login_name", account.opt("username")),
                    "api_endpoint", "https://" + account.optString("dc") + ".api.meltetec.com"));
        } else {
            throw new Fail(404, o("error", "not_found"), null, null);
        }
    }

    ////
    // Photo service, feedback form, avatars
    ////

    private JSONObject media(JSONObject a) {
        String token = a.optString("access_token");
        if (!igTokens.contains(token) && !token.equals(instagram.optString("token"))) {
            throw new Fail(400, o("meta", o("code", 400, "error_type", "OAuthAccessTokenException", "error_message", "The access_token provided is invalid.")), null, null);
        }
        return o("meta", o("code", 200), "data", all(objects(arr(instagram, "media")).stream().limit(a.optInt("count", 20)).map(m -> o("id", m.opt("id"),
                "type", "image", "likes", o("count", m.optInt("likes")), "caption", m.isNull("caption") ? JSONObject.NULL : o("text", m.opt("caption")),
                "images", o("low_resolution", o("url", url() + "/img/ig" + m.optString("id") + "-low.png", "width", 80, "height", 80),
                        "standard_resolution", o("url", url() + "/img/ig" + m.optString("id") + ".png", "width", 160, "height", 160))))));
    }

    private void form(Call c) throws IOException {
        String form = c.path.substring("/api/v3/forms/".length()).replaceFirst("/entries\\.json$", "");
        if (!forms.contains(form)) {
            throw new Fail(404, o("HTTPCode", 404, "Text", "There is no such form: " + form), null, null);
        }
        // Only the presence of a Basic header is checked. Any user and password pass, while the
        // real form service checks the API key sent in it.
        if (!String.valueOf(c.header("Authorization")).startsWith("Basic ")) {
            throw new Fail(401, o("HTTPCode", 401, "Text", "You must authenticate to get at the goodies."), null, null);
        }
        if ("POST".equals(c.method)) {
            JSONObject entry = put(copy(c.params), "EntryId", entries.size() + 1, "Form", form, "DateCreated", now());
            entries.add(entry);
            json(c, 201, o("Success", 1, "EntryId", entry.opt("EntryId"), "EntryLink", url() + c.path + "?EntryId=" + entry.opt("EntryId")));
        } else {
            json(c, 200, o("Entries", all(entries.stream().filter(e -> form.equals(e.optString("Form"))))));
        }
    }

    /** A PNG of the requested size for a seeded person marked with an avatar, else 404. */
    private void avatar(Call c) throws IOException {
        String hash = c.path.substring(8);
        int size = Math.max(1, Math.min(512, c.params.optInt("s", 80)));
        if (Stream.concat(members.stream(), Stream.of(account)).anyMatch(p -> p.optBoolean("avatar")
                && md5(p.has("email") ? p.optString("email") : p.optString("login_email")).equals(hash))) {
            // The image is a solid square whose colour is the low 24 bits of the hash string's
            // hashCode, not an uploaded picture. The d parameter is ignored, so an unknown hash
            // always gets 404, as the real service does only for d=404.
            reply(c, 200, "image/png", png(size, size, hash.hashCode() & 0xffffff));
        } else {
            reply(c, 404, "text/plain", new byte[0]);
        }
    }

    ////
    // Facebook Graph: [/vN.N]/<id>[/<edge>], and batches POSTed to the root
    ////

    private void graph(Call c) throws Exception {
        String path = c.path.replaceFirst("^/?(v\\d+\\.\\d+)?/?", "");
        if (!path.isEmpty() || !c.params.has("batch")) {
            json(c, 200, fb(c.method, path, c.params));
            return;
        }
        JSONArray out = new JSONArray();
        for (JSONObject r : objects(new JSONArray(c.params.optString("batch")))) {
            String[] url = r.optString("relative_url").split("\\?", 2);
            JSONObject p = o("access_token", c.params.opt("access_token"));
            form(p, url.length > 1 ? url[1] : null);
            form(p, r.optString("body"));
            int code = 200;
            Object body;
            try {
                body = fb(r.optString("method", "GET").toUpperCase(Locale.US), url[0].replaceFirst("^/?(v\\d+\\.\\d+)?/?", ""), p);
            } catch (Fail f) {
                code = f.status;
                body = f.body;
            }
            out.put(o("code", code, "headers", new JSONArray().put(o("name", "Content-Type", "value", "application/json")), "body", body.toString()));
        }
        json(c, 200, out);
    }

    private Object fb(String method, String path, JSONObject a) throws IOException {
        String token = a.optString("access_token"), me = obj(facebook, "me").optString("id"), fields = a.optString("fields");
        JSONObject byToken = pages.stream().filter(p -> token.equals(p.optString("access_token"))).findFirst().orElse(null);
        boolean user = token.equals(facebook.optString("token"));
        if (!user && byToken == null) {
            throw fbFail(190, "OAuthException", "Invalid OAuth access token.");
        }
        if (path.equals("oauth/access_token")) {
            return o("access_token", token, "token_type", "bearer", "expires_at", System.currentTimeMillis() / 1000 + 60L * 24 * 3600);
        }
        String[] p = path.split("/");
        String id = p[0].equals("me") ? (user ? me : byToken.optString("id")) : p[0], edge = p.length > 1 ? p[1] : "";
        JSONObject node = node(id);
        if (node == null || p.length > 2) {
            throw fbFail(100, "GraphMethodException", "Unsupported " + method.toLowerCase(Locale.US) + " request. Object with ID '" + p[0] + "' does not exist");
        } else if (edge.isEmpty() && "GET".equals(method)) {
            return pick(node, fields);
        } else if (edge.equals("permissions") && id.equals(me)) {
            return o("data", all(strings(arr(facebook, "permissions")).stream().map(n -> o("permission", n, "status", "granted"))));
        } else if (edge.equals("accounts") && id.equals(me)) {
            int limit = a.optInt("limit", facebook.optInt("page_size", 25)), after = Math.max(0, a.optInt("after"));
            JSONObject paging = o("cursors", o("before", String.valueOf(after), "after", String.valueOf(Math.min(pages.size(), after + limit))));
            if (after + limit < pages.size()) {
                put(paging, "next", url() + "/" + id + "/accounts?access_token=" + URLEncoder.encode(token, "UTF-8")
                        + "&fields=" + URLEncoder.encode(fields, "UTF-8") + "&limit=" + limit + "&after=" + (after + limit));
            }
            return o("data", all(pages.stream().skip(after).limit(limit).map(g -> pick(node(g.optString("id")), fields))), "paging", paging);
        } else if (edge.equals("feed") && "POST".equals(method)) {
            if (a.optString("message").isEmpty() && a.optString("link").isEmpty()) {
                throw fbFail(100, "OAuthException", "(#100) Missing message or attachment");
            } else if (!user && !byToken.optString("id").equals(id)) {
                throw fbFail(200, "OAuthException", "(#200) The token cannot post to " + id);
            }
            // Nothing is published: the post lives only in this server's list until the server
            // stops, and only GET on the same target's feed shows it.
            posts.add(o("id", id + "_" + (++seq), "target", id, "message", a.opt("message"), "link", a.opt("link"), "created_time", now(),
                    "from", o("id", user ? me : byToken.opt("id"))));
            return o("id", id + "_" + seq);
        } else if (edge.equals("feed")) {
            return o("data", all(posts.stream().filter(x -> id.equals(x.optString("target")))));
        }
        throw fbFail(100, "GraphMethodException", "Unsupported " + method.toLowerCase(Locale.US) + " request: " + path);
    }

    private static Fail fbFail(int code, String type, String message) {
        return new Fail(400, o("error", o("message", message, "type", type, "code", code)), null, null);
    }

    /** The user or one of the pages, with its picture; null for anything else. */
    private JSONObject node(String id) {
        JSONObject me = obj(facebook, "me"), picture = o("data", o("url", url() + "/img/fb" + id + ".png", "is_silhouette", false));
        if (id.equals(me.optString("id"))) {
            return o("id", id, "name", me.opt("name"), "picture", picture, "friends", o("data", new JSONArray(), "summary", o("total_count", me.optInt("friends"))));
        }
        JSONObject page = pages.stream().filter(g -> id.equals(g.optString("id"))).findFirst().orElse(null);
        return page == null ? null : put(copy(page), "picture", picture, "color", null);
    }

    /** The id and the top-level fields named in a Graph fields list such as "friends.limit(0),name,picture{url}". */
    private static JSONObject pick(JSONObject node, String fields) {
        if (fields.isEmpty()) {
            return node;
        }
        JSONObject out = o("id", node.opt("id"));
        // Nested selections, modifiers and dotted parts are cut, so
        // "friends.limit(0),name,picture{url}" becomes friends, name and picture. Each whole
        // object is returned, whereas the real Graph API applies the sub-selections and modifiers.
        for (String f : fields.replaceAll("\\{[^}]*\\}|\\([^)]*\\)|\\.\\w+", "").split(",")) {
            put(out, f.trim(), node.opt(f.trim()));
        }
        return out;
    }

    ////
    // Small helpers. org.json here is Android's, whose JSONException is checked; these keep it out of the code above.
    ////

    /** Puts key, value pairs into j; a null value leaves the key out. */
    private static JSONObject put(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                j.put((String) kv[i], kv[i + 1]);
            }
            return j;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject o(Object... kv) {
        return put(new JSONObject(), kv);
    }

    private static JSONObject copy(JSONObject j) {
        try {
            return new JSONObject(j.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The object under key, or an empty one. */
    private static JSONObject obj(JSONObject j, String key) {
        return j.optJSONObject(key) != null ? j.optJSONObject(key) : new JSONObject();
    }

    /** The array under key, or an empty one. */
    private static JSONArray arr(JSONObject j, String key) {
        return j.optJSONArray(key) != null ? j.optJSONArray(key) : new JSONArray();
    }

    private static JSONArray all(Stream<?> items) {
        return new JSONArray(items.collect(toList()));
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optString(i));
        }
        return out;
    }

    private static boolean has(JSONArray a, Object value) {
        return strings(a).contains(String.valueOf(value));
    }

    /** Whether the comma-separated filter value under key, if there is one, names value. */
    private static boolean in(JSONObject filters, String key, String value) {
        String want = filters.optString(key);
        return want.isEmpty() || Arrays.asList(want.split("\\s*,\\s*")).contains(value);
    }

    private static JSONObject data(Collection<?> all, JSONArray shown) {
        return o("total", all.size(), "data", shown);
    }

    /** Page number start of size limit, as 2.0 pages. */
    private static JSONArray page(List<JSONObject> all, int start, int limit) {
        return slice(all, start * limit, limit);
    }

    private static JSONArray slice(List<JSONObject> all, int offset, int limit) {
        return all(all.stream().skip(Math.max(0, offset)).limit(Math.max(0, limit)));
    }

    private static void form(JSONObject into, String query) throws IOException {
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            put(into, URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static byte[] base64(String s) {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private static String md5(String email) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(email.toLowerCase(Locale.US).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static int color(JSONObject o) {
        return Integer.parseInt(o.optString("color", "888888"), 16);
    }

    /** A solid RGB PNG, written with java.util.zip alone. */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            for (int i = 0; i < h * (1 + 3 * w); i++) {
                int x = i % (1 + 3 * w);
                raw.write(x == 0 ? 0 : rgb >> (8 * (2 - (x - 1) % 3)));
            }
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw.toByteArray());
            }
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
