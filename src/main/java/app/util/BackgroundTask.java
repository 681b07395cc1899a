package app.util;

import android.os.AsyncTask;

/* Tarea en segundo plano de la app; executeOnThreadPool la corre en el ejecutor de hilos compartido */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {
	public final BackgroundTask executeOnThreadPool(Object... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		return this;
	}
}
