/*
 * Measures outbound delay through Libv2ray and reports it back to the service as message 71. The
 * request's second value is the timeout or limit passed to the native call, and its first value is
 * copied unchanged into the reply so the receiver can match the answer to its request. invoke
 * builds a fresh copy through create and runs invokeSuspend at once with Unit; the body never
 * suspends, so it completes inside that call.
 */
package app.service;

import core.types.DelayRequest;
import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import app.util.VpnUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;


import com.ralratia.vpn.service.V2RayTestService;

import libv2ray.Libv2ray;

public final class MeasureDelayCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final DelayRequest request;
  public final V2RayTestService service;

  public MeasureDelayCoroutine(DelayRequest request, V2RayTestService service, Continuation completion) {
    super(2, completion);
    this.request = request;
    this.service = service;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    ResultKt.throwOnFailure(result);
    DelayRequest dr = this.request;
    // The second value must be a Number, or this cast throws before any measurement happens.
    long millis = ((Number) dr.second).longValue();

    long delay;
    try {
      delay = Libv2ray.measureOutboundDelay(millis);
    } catch (Exception e) {
      e.toString();
      // Any failure of the native call is reported as a delay of -1, so the reply is still sent
      // with the original first value.
      delay = -1;
    }
    DelayRequest delayRequest = new DelayRequest(dr.first, delay);
    VpnUtils.sendMessage(this.service, 71, delayRequest);
    return Unit.INSTANCE;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return (new MeasureDelayCoroutine(this.request, this.service, completion));
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    // create carries over request and service, so each invocation works on the same request but
    // with its own continuation.
    MeasureDelayCoroutine md = (MeasureDelayCoroutine)create((CoroutineScope)p1, (Continuation)p2);
    Unit unl = Unit.INSTANCE;
    md.invokeSuspend(unl);
    return unl;
  }
}
