package kd.bos.script.jsengine;

/**
 * Told when a run of its executor starts and when it stops, failed or not.
 */
public interface KExecutorListener {

	void onStart();

	void onStop();

}
