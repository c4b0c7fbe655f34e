/*
 * Hands a file descriptor to another process over a filesystem-namespace local socket at
 * socketPath. The descriptor is queued with setFileDescriptorsForSend and travels with the single
 * byte written afterwards. Each attempt opens a new socket. A failed attempt counts toward a
 * limit. invoke builds a copy through create and runs invokeSuspend directly, blocking the calling
 * thread for the sleeps.
 */
package app.service;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import app.util.VpnUtils;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.ResultKt;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import kotlinx.coroutines.CoroutineScope;

import com.ralratia.vpn.service.V2RayVpnService;

import java.io.FileDescriptor;

public final class SocketSendCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
  public final V2RayVpnService service;
  public final String socketPath;
  public final FileDescriptor fileDescriptor;

  public SocketSendCoroutine(V2RayVpnService service, String socketPath, FileDescriptor fileDescriptor, Continuation completion) {
    super(2, completion);
    this.service = service;
    this.socketPath = socketPath;
    this.fileDescriptor = fileDescriptor;
  }

  @Override
  public final Continuation create(Object value, Continuation completion) {
    return new SocketSendCoroutine(this.service, this.socketPath, this.fileDescriptor, completion);
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    SocketSendCoroutine ssc = (SocketSendCoroutine)create((CoroutineScope)scope, (Continuation)continuation);
    Unit unl = Unit.INSTANCE;
    ssc.invokeSuspend(unl);
    return unl;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    ResultKt.throwOnFailure(result);
    int tries = 0;
    // Retries with a doubling delay until the descriptor is sent or the attempts run out.
    while (true) {
      try {
        // The sleep comes before every attempt, including the first: tries 0 to 6 give waits of
        // 50, 100, 200, 400, 800, 1600 and 3200 ms.
        Thread.sleep(50L << tries);
        LocalSocket socket = new LocalSocket();
        {
          try {
            socket.connect(new LocalSocketAddress(this.socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
            socket.setFileDescriptorsForSend(new FileDescriptor[]{this.fileDescriptor});
            // The write is what carries the queued descriptor; without it nothing reaches the
            // peer.
            socket.getOutputStream().write(42);
          } catch (Throwable t) {
            try {
              throw t;
            } finally {
              // The socket is closed with the failure passed along, then the exception reaches the
              // outer catch and counts as a failed attempt.
              VpnUtils.closeFinally(socket, t);
            }
          }
          // On success the socket is closed and the loop ends.
          VpnUtils.closeFinally(socket, null);
          break;
        }
      } catch (Exception e) {
        e.toString();
        // The check runs before the increment, so the seventh failure, at tries 6, ends the loop
        // silently and the method still returns Unit.
        if (tries > 5) {
          break;
        }
        tries++;
      }
    }

    return Unit.INSTANCE;
  }
}
