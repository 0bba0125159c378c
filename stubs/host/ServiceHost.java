/*
 * Host helper: does the part of Android that Robolectric leaves out. Robolectric records
 * startService without running the service; this starts each requested service the way Android
 * would (one instance a service class, onStartCommand for each intent) and idles the main looper
 * so that the services' broadcasts reach their receivers, while the blocking WebStorageData call
 * runs on a worker thread.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ServiceHost {
	public interface Call {
		void run() throws Exception;
	}

	private final HashMap<String, ServiceController<? extends Service>> mServices = new HashMap<>();

	/** Runs call on a worker thread and serves it until it ends; rethrows what it threw. */
	public void run(Call call) throws Exception {
		FutureTask<Void> task = new FutureTask<>(() -> {
			call.run();
			return null;
		});
		new Thread(task).start();
		while (!task.isDone()) {
			serve();
			Thread.sleep(5);
		}
		serve();
		try {
			task.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	/** Starts the services asked for so far and delivers the broadcasts sent so far. */
	@SuppressWarnings("unchecked")
	public void serve() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = mServices.get(name);
			if (service == null) {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				mServices.put(name, service);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
