/*
 * Callbacks through which an order-status query reports its outcome to the caller.
 */
package c.b;

/**
 * Answers of BP.query: the order's status, or a failure code and message.
 */
public interface QListener {
	void fail(int code, String error);
	void succeed(String status);
}
