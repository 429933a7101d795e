/*
 * Drives the Azkaban and Spark datatable endpoints through xhr and json and checks the rows they
 * build from the local Azkaban and YARN pages. Before each test, setUp rewrites the JSON files
 * under STUB_DATA that those pages answer from, then clears the Azkaban session. After each test,
 * restore puts back the controller fields that tests change by reflection. Two Spark tests also
 * put their own HttpServer in front of the YARN pages, so that it answers with an error or hangs,
 * and stop it in finally.
 */
package uml.tech.bigdata.bigdatasupportplatform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.cookie.GlobalCookieManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import uml.tech.bigdata.bigdatasupportplatform.controller.AzkabanController;
import uml.tech.bigdata.bigdatasupportplatform.controller.SparkController;

/**
 * The jobs of AzkabanController and SparkController, against the stand-in web UIs that stubs/services.sh starts.
 */
class AzkabanSparkTest extends PlatformTest {
    /**
     * Resolved against the working directory; setUp writes the page data here and the schedule
     * test reads the request log from here.
     */
    static final File STUB_DATA = new File("stubs/data");

    @Autowired
    AzkabanController azkabanController;
    @Autowired
    SparkController sparkController;

    @BeforeEach
    void setUp() throws Exception {
        // The two schedules are written in the opposite order to their next runs: the hourly sync
        // flow runs next, ahead of the daily report flow, so the expected order shows a sort.
        write("azkaban/schedules.json", "[{\"id\": \"11\", \"flow\": \"daily\", \"project\": \"report\", \"submittedBy\": \"az\", \"firstScheduledRun\": \"2026-12-01 02:00:00\", \"nextExecutionTime\": \"2026-12-11 02:00:00\", \"cron\": \"0 0 2 ? * *\"},"
                + "{\"id\": \"12\", \"flow\": \"hourly\", \"project\": \"sync\", \"submittedBy\": \"az\", \"firstScheduledRun\": \"2026-12-01 00:00:00\", \"nextExecutionTime\": \"2026-12-10 19:00:00\", \"cron\": \"0 0 * ? * *\"}]");
        // Two running executions; the status test expects them back in this order, each with an
        // executor link built from its executionId.
        write("azkaban/executions.json", "[{\"executorId\": \"1\", \"executionId\": \"501\", \"host\": \"e1\", \"flow\": \"daily\", \"project\": \"report\", \"user\": \"az\", \"startTime\": \"2026-12-10 02:00:01\", \"elapsed\": \"16h\"},"
                + "{\"executorId\": \"2\", \"executionId\": \"502\", \"host\": \"e2\", \"flow\": \"hourly\", \"project\": \"sync\", \"user\": \"ops\", \"startTime\": \"2026-12-10 18:00:00\", \"elapsed\": \"51m\"}]");
        // farm-rt started later than ne-rt, so it must lead the newest-first table; ne-rt has
        // non-zero dead executors and failed tasks, so those columns are checked with real values.
        write("yarn/apps.json", "[" + app("application_1_0001", "ne-rt", "2026-12-09 08:00:00", 2, 1, 3, "120.50 records/sec") + ","
                + app("application_1_0002", "farm-rt", "2026-12-10 09:30:00", 1, 0, 0, "33.00 records/sec") + "]");
        // Leaves each test without an Azkaban session, so its first Azkaban request has to sign
        // in.
        signOut();
    }

    @AfterEach
    void restore() {
        // The autowired controllers outlive a single test, so a wrong password or UI address set
        // by reflection would otherwise carry over into the next test.
        ReflectionTestUtils.setField(azkabanController, "passWord", "azkaban");
        ReflectionTestUtils.setField(sparkController, "sparkUI", "http://127.0.0.1:8092");
    }

    /**
     * Only id, name, start time, attempts, dead executors, failed tasks and input rate vary. The
     * rest is fixed, which is why every expected row ends in 5, 9 and 20480 and has a 10 seconds
     * window and a 3 s total delay.
     */
    private static String app(String id, String name, String start, int attempts, int dead, int failed, String input) {
        return "{\"id\": \"" + id + "\", \"user\": \"spark\", \"name\": \"" + name + "\", \"startTime\": \"" + start + "\", \"containers\": 5, \"cpu\": 9, \"memory\": 20480, \"attempts\": " + attempts
                + ", \"executors\": {\"active\": 4, \"dead\": " + dead + ", \"failedTasks\": " + failed + "}, \"streaming\": {\"batchInterval\": \"10 seconds\", \"inputRate\": \"" + input
                + "\", \"schedulingDelay\": \"1 ms\", \"processingTime\": \"2 s\", \"totalDelay\": \"3 s\"}}";
    }

    private static void write(String name, String json) throws Exception {
        File file = new File(STUB_DATA, name);
        // Creates the azkaban or yarn folder on first use; Files.write then replaces any earlier
        // content of the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * forgets the Azkaban session, so the next request signs in again
     */
    private void signOut() {
        GlobalCookieManager.getCookieManager().getCookieStore().removeAll();
        // A fresh request with no cookies, aimed at the Azkaban index and following redirects,
        // replaces the one the controller keeps, so neither the cookie store nor the request
        // object keeps a session.
        ReflectionTestUtils.setField(azkabanController, "azkabanRequest", HttpRequest.get("http://127.0.0.1:8091/index").setFollowRedirects(true));
    }

    private List<String> rows(JsonNode table, String... keys) {
        List<String> rows = new ArrayList<>();
        // Joins the chosen keys of each row with | in the order given, so one string compares a
        // whole row; a row that lacks a key fails here because get returns null.
        table.get("data").forEach(r -> {
            StringBuilder row = new StringBuilder();
            for (String key : keys) {
                row.append(row.length() > 0 ? "|" : "").append(r.get(key).asText());
            }
            rows.add(row.toString());
        });
        return rows;
    }

    @Test
    void scheduleListsTheFlowsByNextRunWithLinks() throws Exception {
        // Counts the log lines already present, so only the requests this test causes are checked.
        File log = new File(STUB_DATA, "azkaban.log");
        int logged = Files.readAllLines(log.toPath()).size();
        JsonNode table = json(xhr("/azkaban/datatable/schedule", ""));
        // sync comes first although it was written second, because rows are sorted by next run;
        // each AzUrl links to the manager page of its project.
        assertThat(rows(table, "Project", "firstScheduledTpRun", "nextScheduledTpRun", "cron", "AzUrl")).containsExactly(
                "sync|2026-12-01 00:00:00|2026-12-10 19:00:00|0 0 * ? * *|http://127.0.0.1:8091/manager?project=sync",
                "report|2026-12-01 02:00:00|2026-12-11 02:00:00|0 0 2 ? * *|http://127.0.0.1:8091/manager?project=report");
        // the sign-in form is posted once, not sent again on the page's GET
        List<String> requests = Files.readAllLines(log.toPath());
        assertThat(requests.subList(logged, requests.size())).anyMatch(r -> r.contains("GET /schedule")).noneMatch(r -> r.contains("password"));
    }

    @Test
    void statusListsTheRunningExecutions() throws Exception {
        JsonNode table = json(xhr("/azkaban/datatable/status", ""));
        // Rows keep the order of the executions file, and AzUrl opens the executor page of each
        // executionId at the jobs list.
        assertThat(rows(table, "ExecutorId", "ExecutionId", "Flow", "Project", "User", "StartDate", "Elapsed", "AzUrl")).containsExactly(
                "1|501|daily|report|az|2026-12-10 02:00:01|16h|http://127.0.0.1:8091/executor?execid=501#jobslist",
                "2|502|hourly|sync|ops|2026-12-10 18:00:00|51m|http://127.0.0.1:8091/executor?execid=502#jobslist");
    }

    @Test
    void aRefusedSignInOrADownUiGivesAnEmptyTable() throws Exception {
        // A wrong password makes the sign-in fail, and the table then comes back with null data.
        ReflectionTestUtils.setField(azkabanController, "passWord", "wrong");
        assertThat(json(xhr("/azkaban/datatable/status", "")).get("data").isNull()).isTrue();
        // An Azkaban address that cannot be reached gives the same null data; the finally block
        // restores azkabanUI because restore does not reset it.
        ReflectionTestUtils.setField(azkabanController, "azkabanUI", "http://127.0.0.1:9");
        try {
            assertThat(json(xhr("/azkaban/datatable/schedule", "")).get("data").isNull()).isTrue();
        } finally {
            ReflectionTestUtils.setField(azkabanController, "azkabanUI", "http://127.0.0.1:8091");
        }
    }

    @Test
    void streamingStatusListsEachApplicationNewestFirst() throws Exception {
        // Rows are ordered by start time, newest first; attempts, dead and failed come from each
        // application's own values.
        JsonNode table = json(xhr("/spark/datatable/streaming_status", ""));
        assertThat(rows(table, "applicationName", "startDateTime", "attemptNumber", "dead", "failed", "windowPeriod", "input", "totalDelay", "containers", "cpu", "memory"))
                .containsExactly("farm-rt|2026-12-10 09:30:00|1|0|0|10 seconds| 33.00 records/sec| 3 s|5|9|20480",
                        "ne-rt|2026-12-09 08:00:00|2|1|3|10 seconds| 120.50 records/sec| 3 s|5|9|20480");
    }

    /**
     * a YARN UI on a free port: passes each page on to the stand-in, but answers every page with the status when it
     * is not 200, and never answers the proxy pages of application_1_0002 until the gate opens
     */
    private HttpServer ui(int status, CountDownLatch gate) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a thread pool, other pages are still served while one handler waits on the gate;
        // without it, every request would queue behind the blocked one on the server's single
        // dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body = "<html><body>unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            int code = status;
            try {
                // Only the proxy pages of application_1_0002 wait here; a latch whose count is
                // zero lets them through at once.
                if (path.startsWith("/proxy/application_1_0002/")) {
                    gate.await();
                }
                // Any status other than 200 is sent as it is, with the unavailable body; only 200
                // forwards the path to the YARN UI and relays its status and bytes.
                if (status == 200) {
                    HttpResponse response = HttpRequest.get("http://127.0.0.1:8092" + path).execute();
                    code = response.getStatus();
                    body = response.bodyBytes();
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait keeps the thread's interrupt flag and answers with
                // the default code and body.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void aUiThatIsDownOrAnswersAnErrorIsSkippedForTheNext() throws Exception {
        // sparkUI is a comma-separated list tried in turn; the /standby address gives no usable
        // answer, so the second address supplies both applications.
        ReflectionTestUtils.setField(sparkController, "sparkUI", "http://127.0.0.1:8092/standby,http://127.0.0.1:8092");
        assertThat(json(xhr("/spark/datatable/streaming_status", "")).get("data")).hasSize(2);
        ReflectionTestUtils.setField(sparkController, "sparkUI", "http://127.0.0.1:8092/standby");
        // When no other address is left, the table comes back with null data.
        assertThat(json(xhr("/spark/datatable/streaming_status", "")).get("data").isNull()).isTrue();
        // An address that cannot be reached is skipped in the same way.
        ReflectionTestUtils.setField(sparkController, "sparkUI", "http://127.0.0.1:9,http://127.0.0.1:8092");
        assertThat(json(xhr("/spark/datatable/streaming_status", "")).get("data")).hasSize(2);
        // A latch of zero never blocks, so this server answers 503 to every page, and the
        // controller has to move on to the next address.
        HttpServer unavailable = ui(503, new CountDownLatch(0));
        try {
            ReflectionTestUtils.setField(sparkController, "sparkUI", "http://127.0.0.1:" + unavailable.getAddress().getPort() + ",http://127.0.0.1:8092");
            assertThat(json(xhr("/spark/datatable/streaming_status", "")).get("data")).hasSize(2);
        } finally {
            unavailable.stop(0);
        }
    }

    @Test
    void anApplicationWhoseProxyNeverAnswersIsLeftOut() throws Exception {
        // Stays closed for the whole request, so every proxy page of application_1_0002 hangs.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer stuck = ui(200, gate);
        try {
            ReflectionTestUtils.setField(sparkController, "sparkUI", "http://127.0.0.1:" + stuck.getAddress().getPort());
            // Fails the test if the answer takes more than 30 seconds, so the controller has to
            // give up on the hanging application and still return the other one.
            JsonNode table = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> json(xhr("/spark/datatable/streaming_status", "")));
            assertThat(rows(table, "applicationName")).containsExactly("ne-rt");
        } finally {
            // Opening the gate frees handler threads that are still waiting before the server is
            // stopped.
            gate.countDown();
            stuck.stop(0);
        }
    }
}
