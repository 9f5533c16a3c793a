package elrato.pocket;

/**
 * Callback given the HttpTask that has finished, so its response can be read.
 */
public interface OnTaskCompleteListener {
	void onTaskComplete(HttpTask task);
}
