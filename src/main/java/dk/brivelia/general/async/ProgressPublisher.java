package dk.brivelia.general.async;

/**
 * Publishes one progress value and the amount just added.
 */
public abstract class ProgressPublisher<T>
{
    public abstract void publishProgressValue(T value, long delta);
}
