package pl.evdedex.kuchnia.google.play.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class AndroidServiceExecutor implements Executor
{
	/**
	 * Worker android service.
	 */
	public static final class AndroidService extends Service
	{
		/**
		 * Local binder.
		 * Simple instance of binder class for local binding.
		 */
		public class Binder extends android.os.Binder
		{
		}



		@Override
		public IBinder onBind(Intent intent)
		{
			return _binder;
		}



		public void execute(Runnable r)
		{
			_executor.execute(r);
		}



		private Binder _binder = new Binder();

		private Executor _executor = Executors.newCachedThreadPool();
	}



	/**
	 * Until the service is bound, tasks wait in _queue and the first such call starts the bind.
	 * _connecting prevents repeated bindService calls while the bind is pending.
	 */
	@Override
	public synchronized void execute(Runnable r)
	{
		if (_service != null)
		{
			_runningTasks.add(r);
			_service.execute(r);
		}
		else
		{
			_queue.add(r);
			if (!_connecting) connectToAndroidService();
		}
	}



	private synchronized void connectToAndroidService()
	{
		if (_service == null)
		{
			Intent service = new Intent(_context, AndroidService.class);

			// A false return leaves _connecting unset, so the next queued execute tries to bind
			// again; this throws into the caller of execute.
			if (!_context.bindService(service, _serviceConnection, Context.BIND_AUTO_CREATE))
			{
				throw new IllegalStateException("Unable to bind to background service!");
			}
			else
			{
				_connecting = true;
			}
		}
	}



	/** Android service associated with this executor */
	private AndroidService _service;

	/** Execution queue */
	private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();

	/** Tasks handed over to the service */
	private Set<Runnable> _runningTasks;

	/** Service connection objects. (Note: protected by lock) */
	private ServiceConnection _serviceConnection;

	/** Context for bind service. */
	private Context _context;

	/** Indicate if Executor is currently in connecting state. (Note: protected by lock) */
	private boolean _connecting;
}
