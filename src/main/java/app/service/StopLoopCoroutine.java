package app.service;

import app.core.Unit;

import app.functions.SuspendFunction2;

import app.coroutines.Continuation;

import app.intrinsics.CoroutineSingletons;

import app.lambdas.SuspendLambda;

import app.results.ResultKt;

import app.dispatch.CoroutineScope;

/**
 * Coroutine body that stops the V2Ray loop once and completes with Unit.
 */
public final class StopLoopCoroutine extends SuspendLambda implements SuspendFunction2 {
  @Override
  public final Object invokeSuspend(Object result) {
    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
    // Rethrows a failed result before any work starts.
    ResultKt.throwOnFailure(result);
    try {
      VpnHolder.point.stopLoop();
    } catch (Exception e) {
      e.toString();
    }
    return Unit.INSTANCE;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new StopLoopCoroutine(2, completion);
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    // Runs the body directly in the calling thread rather than suspending.
    StopLoopCoroutine sc = (StopLoopCoroutine)create((CoroutineScope)p1, (Continuation)p2);
    Unit unl = Unit.INSTANCE;
    sc.invokeSuspend(unl);
    return unl;
  }

  public StopLoopCoroutine(int arity, Continuation completion) {
    super(arity, completion);
  }
}
