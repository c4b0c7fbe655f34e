/*
 * Wraps an upstream Flow so that collected values reach the action through a CollectWrapper, while
 * getData passes straight through to the upstream.
 */
package app.flow;

import app.coroutines.Continuation;
import app.functions.SuspendFunction2;
import app.store.Flow;
import app.stream.DataSource;

public final class ScopedFlow implements Flow {
  /**
   * Every collect and getData call is delegated to this flow.
   */
  public final Flow upstream;

  public ScopedFlow(final Flow upstream) {
    this.upstream = upstream;
  }
  
  // Wraps the action in a CollectWrapper before handing it to the upstream.
  @Override
  public final Object collect(final SuspendFunction2 action, final Continuation continuation) {
    return this.upstream.collect(new CollectWrapper(action, null), continuation);
  }
  @Override public final DataSource getData() {
    return this.upstream.getData();
  }
}
