/*
 * Stand-in for the channel SDK bridge's callback (see CommonUtils): not the SDK itself.
 */
package xiaoyi.earth.com;

public interface ICallback<T> {

	void callback(int resultCode, T msg, Object... args);
}
