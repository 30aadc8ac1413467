package de.norsavex.sl.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class SyncDatabaseServiceResultReceiver extends ResultReceiver
{
	private ReceiveCallback callback;

	/**
	 * Create a new ResultReceive to receive results.  Your
	 * {@link #onReceiveResult} method will be called from the thread running
	 * <var>handler</var> if given, or from an arbitrary thread if null.
	 *
	 * @param handler
	 */
	public SyncDatabaseServiceResultReceiver(Handler handler)
	{
		super(handler);
	}

	public void setCallback(ReceiveCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData)
	{
		// Results are dropped when no callback is set or resultCode is not 0.
		if(callback != null && resultCode == 0)
		{
			int progress = resultData.getInt("progress");
			// 1000 means finished and 1 to 999 is progress. 0 or less is an error, including a
			// missing "progress" key, which getInt reads as 0.
			if (progress == 1000)
			{
				callback.onFinished();
			}
			else if(progress > 0)
			{
				callback.onProgressUpdate(progress);
			}
			else
			{
				callback.onError();
			}
		}
	}

	public interface ReceiveCallback
	{
		void onFinished();
		/**
		 * It receives the raw progress value from the bundle, not a difference.
		 */
		void onProgressUpdate(int progress);
		void onError();
	}
}
