package elrato.pocket;

/**
 * Receives progress messages and a completion signal from HttpTask.
 */
public interface IProgressTracker {
	void onProgress(String message);

	void onComplete();
}
