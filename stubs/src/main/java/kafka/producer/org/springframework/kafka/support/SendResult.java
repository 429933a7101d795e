package kafka.producer.org.springframework.kafka.support;

/**
 * Stand-in for the maker's relocated copy of Spring Kafka's SendResult: what one sent record became.
 */
public class SendResult<K, V> {
    private final String topic;
    private final V value;
    private final long offset;

    public SendResult(String topic, V value, long offset) {
        this.topic = topic;
        this.value = value;
        this.offset = offset;
    }
}
