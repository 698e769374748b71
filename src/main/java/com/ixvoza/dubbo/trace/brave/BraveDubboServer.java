/*
 * Wraps a provider-side Dubbo invocation in a Brave server span. Before the invoker runs, the
 * request interceptor gets an adapter that reads the trace ids, sampling flag and span name from
 * the current RpcContext. After the invoker returns or throws, the response interceptor gets an
 * adapter holding the failure, if any. Both interceptors come from the shared Brave instance in
 * BraveConfig and are built once in static fields. The two handle calls must bracket the
 * invocation in request-then-response order so the span's received and sent marks surround the
 * service's work.
 */
package com.ixvoza.dubbo.trace.brave;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.github.kristofa.brave.IdConversion;
import com.github.kristofa.brave.KeyValueAnnotation;
import com.github.kristofa.brave.ServerRequestAdapter;
import com.github.kristofa.brave.ServerRequestInterceptor;
import com.github.kristofa.brave.ServerResponseAdapter;
import com.github.kristofa.brave.ServerResponseInterceptor;
import com.github.kristofa.brave.SpanId;
import com.github.kristofa.brave.TraceData;
import com.github.kristofa.brave.http.BraveHttpHeaders;
import com.ixvoza.trace.ExcpetionUtil;

import java.util.Collection;
import java.util.Collections;

/**
 * Provider-side twin of BraveDubboClient: the server span joins the trace whose ids the consumer
 * sent as attachments.
 */
public class BraveDubboServer {

    private static final ServerRequestInterceptor serverRequestInterceptor = BraveConfig.getBrave().serverRequestInterceptor();
    private static final ServerResponseInterceptor serverResponseInterceptor = BraveConfig.getBrave().serverResponseInterceptor();

    public static Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // Handled before the invoke, so the span starts, and any caller ids are read, before the
        // service code runs.
        serverRequestInterceptor.handle(new DubboServerRequestAdapter());
        try {
            final Result result = invoker.invoke(invocation);
            // Dubbo can report a service failure inside the Result rather than by throwing.
            // getException() is null on success, which gives the span no exception annotation.
            serverResponseInterceptor.handle(new DubboServerResponseAdapter(result.getException()));
            return result;
        } catch (final Exception e) {
            // A thrown exception still finishes the span before it propagates. Anything other than
            // an RpcException is wrapped, so callers only ever see RpcException from this method.
            serverResponseInterceptor.handle(new DubboServerResponseAdapter(e));
            throw e instanceof RpcException ? (RpcException) e : new RpcException(e);
        }
    }

    static final class DubboServerRequestAdapter implements ServerRequestAdapter {

        @Override
        public TraceData getTraceData() {
            final RpcContext context = RpcContext.getContext();
            // Only the exact value "0" turns sampling off. A missing or different value falls
            // through to the id checks.
            if ("0".equals(context.getAttachment(BraveHttpHeaders.Sampled.getName()))) {
                return TraceData.builder().sample(false).build();
            }
            final String traceId = context.getAttachment(BraveHttpHeaders.TraceId.getName());
            final String spanId = context.getAttachment(BraveHttpHeaders.SpanId.getName());
            // Without both a trace id and a span id, empty TraceData is returned, so the call is
            // not joined to any caller's trace.
            if (traceId == null || spanId == null) {
                return TraceData.builder().build();
            }
            final String parentId = context.getAttachment(BraveHttpHeaders.ParentSpanId.getName());
            // The ids arrive as hex strings and are parsed by IdConversion. The parent id is
            // optional and stays null for a root span. Sampling is forced on whenever both ids are
            // present.
            return TraceData.builder().sample(true).spanId(SpanId.builder()
                    .traceId(IdConversion.convertToLong(traceId))
                    .spanId(IdConversion.convertToLong(spanId))
                    .parentId(parentId == null ? null : IdConversion.convertToLong(parentId))
                    .build()).build();
        }

        @Override
        public String getSpanName() {
            final RpcContext context = RpcContext.getContext();
            // For example, interface com.ixvoza.example.TraceExample$Greeter and method greet give
            // "com.ixvoza.example.TraceExample$Greeter.greet".
            return context.getUrl().getServiceInterface() + "." + context.getMethodName();
        }

        @Override
        public Collection<KeyValueAnnotation> requestAnnotations() {
            return Collections.emptyList();
        }
    }

    static final class DubboServerResponseAdapter implements ServerResponseAdapter {

        /**
         * Null when the call succeeded.
         */
        private final Throwable exception;

        public DubboServerResponseAdapter(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public Collection<KeyValueAnnotation> responseAnnotations() {
            // A failure becomes one "dubbo.exception" annotation holding the full stack trace text
            // from ExcpetionUtil.
            return exception == null ? Collections.<KeyValueAnnotation>emptyList()
                    : Collections.singletonList(KeyValueAnnotation.create("dubbo.exception", ExcpetionUtil.exception(exception)));
        }
    }
}
