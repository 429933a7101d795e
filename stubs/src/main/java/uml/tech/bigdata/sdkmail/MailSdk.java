package uml.tech.bigdata.sdkmail;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the maker's mail SDK (no mail server here): delivers each mail into an outbox folder
 * (system property mail.outbox.dir, default stubs/data/outbox), one folder a mail holding mail.json
 * (to, subject, content, html, attachments) and a copy of each attachment.
 */
public class MailSdk {
    private final ObjectMapper objectMapper = new ObjectMapper();

    public void sendMail(String to, String subject, String content, boolean html, File... attachments) {
        sendMail(Collections.singletonList(to), subject, content, html, attachments);
    }

    public synchronized void sendMail(List<String> to, String subject, String content, boolean html, File... attachments) {
        File mail = new File(System.getProperty("mail.outbox.dir", "stubs/data/outbox"),
                System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8));
        mail.mkdirs();
        try {
            List<String> names = new ArrayList<>();
            for (File attachment : attachments) {
                Files.copy(attachment.toPath(), new File(mail, attachment.getName()).toPath());
                names.add(attachment.getName());
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("to", to);
            m.put("subject", subject);
            m.put("content", content);
            m.put("html", html);
            m.put("attachments", names);
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(mail, "mail.json"), m);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
