package sunyu.toolkit.kafka.producer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;

/**
 * Stand-in for the maker's Kafka producer toolkit (no Kafka broker here): appends each record as one line
 * to {topic}.log in a data folder (system property kafka.data.dir, default stubs/data/kafka) and reports
 * the outcome through the callback.
 */
public class KafkaProducerTool {
    private final File dir;

    public KafkaProducerTool(String bootstrapServers) {
        dir = new File(System.getProperty("kafka.data.dir", "stubs/data/kafka"));
        dir.mkdirs();
    }

    public synchronized void send(String topic, String value, ListenableFutureCallback<SendResult<String, String>> callback) {
        File log = new File(dir, topic + ".log");
        try {
            long offset = log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size() : 0;
            Files.write(log.toPath(), (value + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            callback.onSuccess(new SendResult<>(topic, value, offset));
        } catch (IOException e) {
            callback.onFailure(e);
        }
    }
}
