package kafka.producer.org.springframework.util.concurrent;

/**
 * Stand-in for the maker's relocated copy of Spring's ListenableFutureCallback.
 */
public interface ListenableFutureCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
