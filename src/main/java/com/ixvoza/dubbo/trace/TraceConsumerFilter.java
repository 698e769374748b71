/*
 * Dubbo consumer-side filter that hands every outgoing invocation to BraveDubboClient, which wraps
 * the call in a client tracing span and returns the call's result.
 */
package com.ixvoza.dubbo.trace;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.ixvoza.dubbo.trace.brave.BraveDubboClient;

/**
 * 用于消费端产生调用链清单
 */
public class TraceConsumerFilter implements Filter {
    
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        return BraveDubboClient.invoke(invoker, invocation);
    }

}
