/*
 * Stops the loop of the shared V2RayPoint kept in VpnHolder, ignoring any exception it throws.
 * invoke creates a fresh instance through create and runs the body synchronously with Unit.
 */
package app.service;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

public final class StopLoopCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  @Override
  public final Object invokeSuspend(Object result) {
    ResultKt.throwOnFailure(result);
    try {
      VpnHolder.INSTANCE.getV2RayPoint().stopLoop();
    } catch (Exception e) {
      // The exception is swallowed, so a failed stop never fails the coroutine.
      e.toString();
    }
    return Unit.INSTANCE;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    // Arity 2 matches the two-argument invoke of Function2.
    return new StopLoopCoroutine(2, completion);
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    StopLoopCoroutine sc = (StopLoopCoroutine)create((CoroutineScope)p1, (Continuation)p2);
    Unit unl = Unit.INSTANCE;
    sc.invokeSuspend(unl);
    return unl;
  }

  public StopLoopCoroutine(int arity, Continuation completion) {
    super(arity, completion);
  }
}
