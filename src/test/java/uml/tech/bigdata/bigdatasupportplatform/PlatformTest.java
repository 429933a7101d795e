package uml.tech.bigdata.bigdatasupportplatform;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Base of the tests: the program as started by the README, on MariaDB and Redis from stubs/services.sh,
 * with the stand-ins' data folders under target/test-data.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "server.port=18080")
@AutoConfigureMockMvc
public abstract class PlatformTest {
    /**
     * All data folders live under target, so a clean build removes them.
     */
    protected static final File DATA = new File("target/test-data");

    static {
        // These properties are set in a static block so they exist before the Spring context
        // starts and reads them.
        System.setProperty("hbase.data.dir", new File(DATA, "hbase").getPath());
        System.setProperty("kafka.data.dir", new File(DATA, "kafka").getPath());
        System.setProperty("mail.outbox.dir", new File(DATA, "outbox").getPath());
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper objectMapper;
    @Autowired
    protected TestRestTemplate http;

    /**
     * performs the request and reads its JSON answer
     */
    protected JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        return objectMapper.readTree(text(request));
    }

    /**
     * performs the request and reads its answer as UTF-8 text
     */
    protected String text(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * signs in through POST /login and returns the JWT
     */
    protected String login(String email, String password, int minute) throws Exception {
        return json(post("/login").param("email", email).param("password", password).param("minute", "" + minute))
                .get("data").asText();
    }

    /**
     * an XHR as the pages send it
     */
    protected MockHttpServletRequestBuilder xhr(String url, String jws) {
        return xhr(post(url), jws);
    }

    protected MockHttpServletRequestBuilder xhr(MockHttpServletRequestBuilder request, String jws) {
        // The token travels in the jws header, and x-requested-with marks the request as an XHR.
        return request.header("jws", jws).header("x-requested-with", "XMLHttpRequest");
    }

    /**
     * an uploaded Excel file: a header row, then one did a row
     */
    protected byte[] xlsx(String... dids) throws Exception {
        // Row 0 holds the header did, and the dids follow from row 1. With no dids, only the
        // header is written.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("did");
            for (int i = 0; i < dids.length; i++) {
                sheet.createRow(i + 1).createCell(0).setCellValue(dids[i]);
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /**
     * posts the Excel file as a browser's multipart form to the started server, with the other fields (name, value, ...)
     */
    protected String upload(String url, byte[] xlsx, String... fields) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Fields come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        form.add("file", new ByteArrayResource(xlsx) {
            // A ByteArrayResource has no file name. Without one, the part is not sent as a file
            // upload.
            @Override
            public String getFilename() {
                return "dids.xlsx";
            }
        });
        return http.postForObject(url, form, String.class);
    }

    /**
     * waits up to ten seconds for a mail whose subject contains the text, and returns its folder
     */
    protected File awaitMail(String subject, long after) throws Exception {
        // 100 tries of 100 ms each come to about ten seconds.
        for (int i = 0; i < 100; i++) {
            File[] mails = new File(DATA, "outbox").listFiles();
            Optional<File> mail = mails == null ? Optional.empty() : Arrays.stream(mails)
                    .filter(m -> Long.parseLong(m.getName().split("_")[0]) >= after && new File(m, "mail.json").exists())
                    .filter(m -> readMail(m).contains(subject))
                    .max(Comparator.comparing(File::getName));
            if (mail.isPresent()) {
                return mail.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail " + subject);
    }

    protected static String readMail(File mail) {
        try {
            return new String(Files.readAllBytes(new File(mail, "mail.json").toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A mail that cannot be read counts as empty text, so the subject filter skips it and
            // the next poll tries again.
            return "";
        }
    }

    /**
     * the rows of the first sheet of the mail's Excel attachment, as text
     */
    protected static List<List<String>> excel(File mail) throws Exception {
        // Only the first .xlsx attachment is read. A mail without one fails with AssertionError.
        File file = Arrays.stream(mail.listFiles()).filter(f -> f.getName().endsWith(".xlsx")).findFirst().orElseThrow(AssertionError::new);
        List<List<String>> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(file)) {
            // DataFormatter returns cells as displayed, so 1200 stays "1200", not "1200.0".
            DataFormatter formatter = new DataFormatter();
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // Cells never created are skipped, so a row can be shorter than the header.
                row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    /**
     * Takes key, value pairs. An odd count throws.
     */
    protected static Map<String, String> row(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * one field of every row of a table answer
     */
    protected static List<String> column(JsonNode table, String name) {
        List<String> values = new ArrayList<>();
        // An answer whose data is not an array gives an empty list. An answer without data throws.
        if (table.get("data").isArray()) {
            table.get("data").forEach(r -> values.add(r.get(name).asText()));
        }
        return values;
    }
}
