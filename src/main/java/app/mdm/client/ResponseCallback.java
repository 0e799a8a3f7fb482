/*
 * Holds one request's text and its completion flag. The flag's accessors are synchronized because
 * the waiter thread reads it while another thread sets it.
 */
package app.mdm.client;

public abstract class ResponseCallback {

	private boolean completed = false;
	private String request;

	public String getRequest() {
		return request;
	}
	public synchronized boolean isCompleted() {
		return completed;
	}
	public void onSuccess() {
	}

	public abstract void onError(String error);

	public void setRequest(String request) {
		this.request = request;
	}
	public synchronized void setCompleted(boolean c) {
		this.completed = c;
	}
}
