/*
 * Traces outgoing Dubbo calls with Brave. Before the call, the request interceptor starts a client
 * span, and the request adapter copies its ids into the RpcContext attachments sent with the call.
 * After the call, the thread's client span is restored and the response interceptor finishes it,
 * annotated with any exception. The three interceptor fields all come from the Brave instance that
 * BraveConfig returns.
 */
package com.ixvoza.dubbo.trace.brave;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.github.kristofa.brave.ClientRequestAdapter;
import com.github.kristofa.brave.ClientRequestInterceptor;
import com.github.kristofa.brave.ClientResponseAdapter;
import com.github.kristofa.brave.ClientResponseInterceptor;
import com.github.kristofa.brave.ClientSpanThreadBinder;
import com.github.kristofa.brave.IdConversion;
import com.github.kristofa.brave.KeyValueAnnotation;
import com.github.kristofa.brave.SpanId;
import com.github.kristofa.brave.http.BraveHttpHeaders;
import com.github.kristofa.brave.internal.Nullable;
import com.ixvoza.trace.ExcpetionUtil;
import com.twitter.zipkin.gen.Endpoint;
import com.twitter.zipkin.gen.Span;

import java.util.Collection;
import java.util.Collections;

public class BraveDubboClient {

    private static final ClientRequestInterceptor clientRequestInterceptor = BraveConfig.getBrave().clientRequestInterceptor();
    private static final ClientResponseInterceptor clientResponseInterceptor = BraveConfig.getBrave().clientResponseInterceptor();
    private static final ClientSpanThreadBinder clientSpanThreadBinder = BraveConfig.getBrave().clientSpanThreadBinder();

    /**
     * The response interceptor runs on both the return path and the exception path, and the
     * finally block clears the thread binding in either case.
     */
    public static Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // use the interceptor to set additional headers
        clientRequestInterceptor.handle(new DubboClientRequestAdapter());
        // Kept so the same span can be rebound before the response is handled, even if the
        // invocation changed the thread's binding.
        final Span currentClientSpan = clientSpanThreadBinder.getCurrentClientSpan();
        try {
            final Result result = invoker.invoke(invocation);
            clientSpanThreadBinder.setCurrentSpan(currentClientSpan);
            // use the interceptor to submit the response span
            clientResponseInterceptor.handle(new DubboClientResponseAdapter(result.getException()));
            return result;
        } catch (final Exception e) {
            clientSpanThreadBinder.setCurrentSpan(currentClientSpan);
            clientResponseInterceptor.handle(new DubboClientResponseAdapter(e));
            // After the span has been reported, an RpcException is rethrown as it is, keeping its
            // code (timeout, network); any other exception is wrapped in a new RpcException.
            throw e instanceof RpcException ? (RpcException) e : new RpcException(e);
        } finally {
            // Clearing the binding stops a later call on the same pooled thread from picking up
            // this finished span.
            clientSpanThreadBinder.setCurrentSpan(null);
        }
    }

    static final class DubboClientRequestAdapter implements ClientRequestAdapter {

        public DubboClientRequestAdapter() {
        }

        @Override
        public String getSpanName() {
            final RpcContext context = RpcContext.getContext();
            // Gives names such as "com.example.UserService.getUser", built from the RpcContext of
            // the current call.
            return context.getUrl().getServiceInterface() + "." + context.getMethodName();
        }

        @Override
        public void addSpanIdToRequest(@Nullable SpanId spanId) {
            // With no span id, only Sampled "0" is attached, so the attachments mark the call as
            // not sampled and carry no ids.
            if (spanId == null) {
                RpcContext.getContext().setAttachment(BraveHttpHeaders.Sampled.getName(), "0");
            } else {
                RpcContext.getContext().setAttachment(BraveHttpHeaders.Sampled.getName(), "1");
                RpcContext.getContext().setAttachment(BraveHttpHeaders.TraceId.getName(), IdConversion.convertToString(spanId.traceId));
                RpcContext.getContext().setAttachment(BraveHttpHeaders.SpanId.getName(), IdConversion.convertToString(spanId.spanId));

                // A root span has no parent, so the parent attachment is set only for nested
                // calls.
                if (spanId.nullableParentId() != null) {
                    RpcContext.getContext().setAttachment(BraveHttpHeaders.ParentSpanId.getName(), IdConversion.convertToString(spanId.parentId));
                }
            }
        }

        @Override
        public Collection<KeyValueAnnotation> requestAnnotations() {
            return Collections.emptyList();
        }

        @Override
        public Endpoint serverAddress() {
            // No server endpoint is given, so the span records no server address from the client
            // side.
            return null;
        }
    }

    static final class DubboClientResponseAdapter implements ClientResponseAdapter {

        private final Throwable exception;

        public DubboClientResponseAdapter(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public Collection<KeyValueAnnotation> responseAnnotations() {
            // No exception gives no annotation; otherwise a single "dubbo.exception" key holds the
            // text that ExcpetionUtil builds from it.
            return exception ==null? Collections.<KeyValueAnnotation>emptyList()
                    :Collections.singletonList(KeyValueAnnotation.create("dubbo.exception",ExcpetionUtil.exception(exception)));
        }

    }
}
