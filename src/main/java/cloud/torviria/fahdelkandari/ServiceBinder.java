/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service alive;
 * get() may answer null.
 */
package cloud.torviria.fahdelkandari;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients reach the service through it.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<>(service);
	}
}
