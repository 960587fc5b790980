package dk.brivelia.general.async;

/**
 * Publishes one progress value tagged with a caller-chosen id.
 */
public abstract class ProgressPublisher<T>
{
    public abstract void publishProgressValue(T value, long id);
}
