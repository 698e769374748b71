/*
 * Dubbo provider-side filter that passes every incoming invocation to BraveDubboServer and returns
 * its result, so server-side tracing wraps the call.
 */
package com.ixvoza.dubbo.trace;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.ixvoza.dubbo.trace.brave.BraveDubboServer;

public class TraceProviderFilter implements Filter {
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        return BraveDubboServer.invoke(invoker, invocation);
    }

}
