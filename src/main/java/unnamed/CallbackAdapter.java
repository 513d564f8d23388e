/*
 * Adapts a ResultDelegate to Rpc.Callback: each byte array received is handed, together with the
 * delegate, to Delivery.deliver.
 */
package unnamed;

public final class CallbackAdapter implements Rpc.Callback {
  public final ResultDelegate delegate;

  public static Rpc.Callback create(ResultDelegate delegate) {
    return new CallbackAdapter(delegate);
  }

  public CallbackAdapter(ResultDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onBytesReceived(byte[] bytes) {
    Delivery.deliver(delegate, bytes);
  }
}
