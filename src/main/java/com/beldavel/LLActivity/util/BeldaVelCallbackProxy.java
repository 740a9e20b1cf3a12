/*
 * Keeps one game callback and a Handler captured by setCallback. Each OnCallback overload wraps
 * the call in a Runnable, and post either queues it on that Handler or runs it at once on
 * whichever thread called.
 */
package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Hands calls on to a game callback, on the thread that set it when that thread has a Looper.
 */
public class BeldaVelCallbackProxy
{
	public enum HandlerMode { SaveThread }

	private ILLLibSetCallback callback;
	private Handler handler;

	public void setCallback(ILLLibSetCallback callback, HandlerMode mode) {
		this.callback = callback;
		Looper looper = Looper.myLooper();
		// A null mode, or a calling thread without a Looper, leaves handler null, so later calls
		// run synchronously on the caller's thread.
		handler = mode == HandlerMode.SaveThread && looper != null ? new Handler(looper) : null;
	}

	public void OnCallback() {
		post(new Runnable() {
			@Override
			public void run() { callback.OnCallback(); }
		});
	}

	public void OnCallback(final boolean state) {
		post(new Runnable() {
			@Override
			public void run() { callback.OnCallback(state); }
		});
	}

	private void post(Runnable call) {
		// Calls made before setCallback are dropped.
		if (callback == null)
			return;
		if (handler != null)
			handler.post(call);
		else
			call.run();
	}
}
