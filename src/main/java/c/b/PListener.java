/*
 * Callbacks through which a single payment reports back; fail pairs a numeric code with a message.
 */
package c.b;

/**
 * Answers of BP.pay. orderId comes first when an order is made, then one of succeed, fail or
 * unknow.
 */
public interface PListener {
	void fail(int code, String error);
	void orderId(String orderId);
	void succeed();
	void unknow();
}
