/*
 * Stand-in for the print-management server, used to run and test this app on one machine.
 * The REST endpoints under /device-api/v2/ that the app uses to list and edit held print jobs
 * (DeviceManager.setHeaders and the held-job calls of the panel controller): a client-credentials
 * token, then Bearer-authorized JSON requests. Answers come from the same state as XML-RPC.
 */
package stubs.pms;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class PmsRest {

    private final PmsApi api;
    private final Set<String> tokens = new HashSet<>();

    PmsRest(PmsApi api) {
        this.api = api;
    }

    /** path: the part after "/device-api/v2/". */
    void handle(HttpServletRequest req, HttpServletResponse resp, String path) throws IOException {
        synchronized (api) {
            Object reply;
            try {
                reply = answer(req, path);
            } catch (Failure f) {
                api.log("REST " + req.getMethod() + " " + path + ": " + f.code + " " + f.getMessage());
                resp.sendError(f.code, f.getMessage());
                return;
            } catch (RuntimeException e) {
                api.log("REST " + req.getMethod() + " " + path + ": 400 " + e);
                resp.sendError(400, "bad request");
                return;
            }
            resp.setStatus(200);
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(new Gson().toJson(reply));
        }
    }

    static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Object answer(HttpServletRequest req, String path) throws Failure, IOException {
        String auth = req.getHeader("Authorization") == null ? "" : req.getHeader("Authorization");
        if (path.equals("oauth/token") && req.getMethod().equals("POST")) {
            if (!auth.startsWith("Basic ") || !"client_credentials".equals(req.getParameter("grant_type"))) {
                throw new Failure(401, "client credentials required");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return PmsApi.struct("access_token", token, "token_type", "bearer", "expires_in", 3600);
        }
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            throw new Failure(401, "valid bearer token required");
        }
        String[] p = path.split("/");
        if (p.length < 3 || !p[2].equals("held-print-jobs")) {
            throw new Failure(404, "no such resource");
        }
        PmsApi.Device d = api.devices.get(p[0]);
        PmsData.User u = api.user(p[1]);
        if (d == null || u == null) {
            throw new Failure(404, "unknown device or user");
        }
        String tail = path.substring(p[0].length() + p[1].length() + 2 + "held-print-jobs".length());
        boolean get = req.getMethod().equals("GET");
        if (tail.isEmpty() && get) {
            List<Object> jobs = new ArrayList<>();
            for (PmsData.Job j : PmsApi.page(api.heldJobs(u), parse(req.getParameter("offset")), parse(req.getParameter("limit")))) {
                jobs.add(jobJson(d, j));
            }
            return PmsApi.struct("jobs", jobs);
        }
        if (tail.equals("/update") && !get) {
            return update(d, u, body(req));
        }
        if (tail.equals("/cost") && !get) {
            return cost(u, body(req));
        }
        if (p.length == 6 && p[5].equals("details") && get) {
            PmsData.Job j = ownJob(u, p[3]);
            if (p[4].equals("account")) {
                return accountJson(u, j.account);
            }
            String id = req.getParameter("accountId") == null ? "null" : req.getParameter("accountId");
            if (p[4].equals("new-account") && (id.isEmpty() || id.equals("0"))) {
                return accountJson(u, "");
            }
            if (p[4].equals("new-account") && api.mayUse(u, api.account(id))) {
                return accountJson(u, id);
            }
        }
        throw new Failure(404, "no such resource or account");
    }

    private static JsonObject body(HttpServletRequest req) throws IOException {
        return new JsonParser().parse(req.getReader()).getAsJsonObject();
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private PmsData.Job ownJob(PmsData.User u, String id) throws Failure {
        PmsData.Job j = api.job(id);
        if (j == null || !j.owner.equalsIgnoreCase(u.userName) || !j.state.equals("HELD")) {
            throw new Failure(404, "no held job " + id + " of " + u.userName);
        }
        return j;
    }

    private Map<String, Object> jobJson(PmsApi.Device d, PmsData.Job j) {
        Map<String, Object> editable = new LinkedHashMap<>();
        for (String key : new String[] {"grayscale", "duplex", "copies", "account"}) {
            editable.put(key, "Y".equals(d.config.get("ext-device.change-print-job-settings." + key + ".enabled")));
        }
        double cost = api.jobCost(j);
        return PmsApi.struct("jobId", j.jobId, "documentName", j.documentName, "description", j.documentName,
                "formattedCost", api.money(cost), "clientMachine", j.clientMachine, "numPages", j.pages * j.copies,
                "printedByUser", j.owner, "printerName", j.printerName, "time", PmsApi.time(j.submitted).getTime(),
                "cost", cost, "originalCost", api.jobCost(j.original), "settings", settingsJson(j),
                "originalSettings", settingsJson(j.original), "settingsEditable", editable);
    }

    private static Map<String, Object> settingsJson(PmsData.Job j) {
        Map<String, Object> m = PmsApi.struct("grayscale", j.grayscale, "duplex", j.duplex, "copies", j.copies, "paperSize", j.paperSize);
        if (!j.account.equals("NONE")) {
            Map<String, Object> account = PmsApi.struct("isPersonal", j.account.isEmpty());
            if (!j.account.isEmpty()) {
                account.put("sharedAccount", PmsApi.struct("accountId", j.account, "comment", j.comment, "invoiced", j.invoiced));
            }
            m.put("account", account);
        }
        return m;
    }

    private Map<String, Object> accountJson(PmsData.User u, String accountId) {
        if (accountId.equals("NONE")) {
            return PmsApi.struct("name", "Select an account");
        }
        PmsData.Account a = accountId.isEmpty() ? null : api.account(accountId);
        return PmsApi.struct("name", a == null ? "My Personal Account" : a.fullName(), "creditAndBalance",
                PmsApi.struct("balance", a == null ? u.balance : a.balance, "credit", api.available(u, a),
                        "isRestricted", a == null ? u.restricted : a.restricted));
    }

    /** The listed jobs with the given settings applied (on copies unless apply is true). */
    private List<PmsData.Job[]> changed(PmsData.User u, JsonObject body, boolean apply) throws Failure {
        JsonObject s = body.has("settings") ? body.getAsJsonObject("settings") : new JsonObject();
        JsonElement override = s.has("accountOverride") ? s.getAsJsonObject("accountOverride").get("account") : null;
        String account = null;
        if (apply && override != null) {
            int id = override.getAsJsonObject().get("accountId").getAsInt();
            account = id == 0 ? "" : String.valueOf(id);
            if (id != 0 && !api.mayUse(u, api.account(account))) {
                throw new Failure(400, "account " + id + " is not available to " + u.userName);
            }
        }
        if (s.has("copies") && s.get("copies").getAsInt() < 1) {
            throw new Failure(400, "copies must be at least 1");
        }
        List<PmsData.Job[]> list = new ArrayList<>();
        for (JsonElement id : body.getAsJsonArray("jobIds")) {
            PmsData.Job held = ownJob(u, id.getAsString());
            PmsData.Job j = apply ? held : held.copy();
            if (s.has("grayscale")) {
                j.grayscale = s.get("grayscale").getAsBoolean();
            }
            if (s.has("duplex")) {
                j.duplex = s.get("duplex").getAsBoolean();
            }
            if (s.has("copies")) {
                j.copies = s.get("copies").getAsInt();
            }
            if (s.has("paperSize")) {
                j.paperSize = s.get("paperSize").getAsString();
            }
            if (account != null) {
                JsonObject o = override.getAsJsonObject();
                j.account = account;
                j.comment = o.has("comment") ? o.get("comment").getAsString() : "";
                j.invoiced = o.has("invoiced") && o.get("invoiced").getAsBoolean();
            }
            list.add(new PmsData.Job[] {held, j});
        }
        return list;
    }

    private Object update(PmsApi.Device d, PmsData.User u, JsonObject json) throws Failure {
        changed(u, json, false);   // on copies first: a job that is not the user's held job changes nothing
        List<PmsData.Job[]> jobs = changed(u, json, true);
        for (PmsData.Job[] j : jobs) {
            PmsData.Job job = j[0];
            api.log("job " + job.jobId + " (" + job.documentName + ") of " + u.userName + " changed on " + d.id + ": "
                    + job.copies + " copies, " + job.paperSize + (job.duplex ? " duplex" : "") + (job.grayscale ? " grayscale" : " color")
                    + ", account " + (job.account.isEmpty() ? "personal" : job.account) + ", cost " + api.money(api.jobCost(job)));
        }
        return PmsApi.struct("updated", jobs.size());
    }

    private Object cost(PmsData.User u, JsonObject json) throws Failure {
        double cost = 0.0;
        double savings = 0.0;
        for (PmsData.Job[] j : changed(u, json, false)) {
            double c = api.jobCost(j[1]);
            cost += c;
            savings += api.jobCost(j[0].original) - c;
        }
        return PmsApi.struct("cost", cost, "savings", savings);
    }
}
