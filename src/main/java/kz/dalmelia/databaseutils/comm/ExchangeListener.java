/*
 * Callbacks the exchanger's receiver calls for log, error, start and finish events.
 */
package kz.dalmelia.databaseutils.comm;

public interface ExchangeListener {
	public void onExchangeLogMessage(String message);
	public void onExchangeError(String message);
	public void onExchangeStart();
	public void onExchangeFinish(String message);
}
