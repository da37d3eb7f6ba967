/*
 * A single-method listener: each notifyListeners call hands its argument to onChange.
 */
package app.broadcast;

/**
 * Told by {@link LifecycleReceiver#notifyListeners} of new data.
 */
public interface ChangeListener {
  void onChange(Object newData);
}
