/*
 * Shows an indeterminate, cancellable progress dialog for one HttpTask at a time and passes the
 * task's end on to the listener. setupTask makes this manager the task's progress tracker before
 * executing it. The task then calls onProgress, which opens the dialog on first use, and
 * onComplete, which closes it. Cancelling the dialog cancels the task and reports it the same way,
 * so the listener gets the task in both cases. retainTask and handleRetainedTask carry a running
 * task from one activity instance to the next.
 */
package elrato.pocket;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

/**
 * Runs an HttpTask behind a cancellable progress dialog and reports its end, or its
 * cancellation, to the listener.
 */
public final class AsyncTaskManager implements IProgressTracker, OnCancelListener {

	private final OnTaskCompleteListener mTaskCompleteListener;
	private final ProgressDialog mProgressDialog;
	private HttpTask mAsyncTask;

	public AsyncTaskManager(Context context, OnTaskCompleteListener taskCompleteListener) {
		mTaskCompleteListener = taskCompleteListener;
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
	}

	public void setupTask(HttpTask asyncTask) {
		mAsyncTask = asyncTask;
		// The tracker is set before execute, so even the task's first progress report reaches this
		// manager.
		mAsyncTask.setProgressTracker(this);
		mAsyncTask.execute();
	}

	@Override
	public void onProgress(String message) {
		// Only the first report opens the dialog; later reports just replace its message.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		mProgressDialog.setMessage(message);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mAsyncTask.cancel(true);
		mTaskCompleteListener.onTaskComplete(mAsyncTask);
		mAsyncTask = null;
	}

	@Override
	public void onComplete() {
		mProgressDialog.dismiss();
		mTaskCompleteListener.onTaskComplete(mAsyncTask);
		mAsyncTask = null;
	}

	/**
	 * Detaches the running task, if any, so that a new activity can take it over.
	 */
	public Object retainTask() {
		if (mAsyncTask != null) {
			mAsyncTask.setProgressTracker(null);
		}
		mProgressDialog.dismiss();
		return mAsyncTask;
	}

	/**
	 * Takes over a task that retainTask returned; null means there is none.
	 */
	public void handleRetainedTask(Object instance) {
		if (instance instanceof HttpTask) {
			mAsyncTask = (HttpTask) instance;
			mAsyncTask.setProgressTracker(this);
		}
	}
}
