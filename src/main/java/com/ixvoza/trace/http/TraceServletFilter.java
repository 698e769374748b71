/*
 * Gives each request passing the filter one Brave server span. The request interceptor reads B3
 * headers through HttpServerRequestAdapter and starts the span, then the rest of the chain runs.
 * In the finally block, the response interceptor finishes the span with the response status. Both
 * interceptors share BraveConfig's Brave instance.
 */
package com.ixvoza.trace.http;

import com.github.kristofa.brave.ServerRequestInterceptor;
import com.github.kristofa.brave.ServerResponseInterceptor;
import com.github.kristofa.brave.http.HttpServerRequestAdapter;
import com.github.kristofa.brave.http.HttpServerResponseAdapter;
import com.ixvoza.dubbo.trace.brave.BraveConfig;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Puts a server span on each servlet request, named by HttpSpanNameProvider. Incoming B3 headers
 * join the caller's trace.
 */
public class TraceServletFilter implements Filter {

	private static final ServerRequestInterceptor serverRequestInterceptor = BraveConfig.getBrave().serverRequestInterceptor();
	private static final ServerResponseInterceptor serverResponseInterceptor = BraveConfig.getBrave().serverResponseInterceptor();
	private static final HttpSpanNameProvider spanNameProvider = new HttpSpanNameProvider();

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The cast means the filter works only for HTTP servlet requests.
		serverRequestInterceptor.handle(new HttpServerRequestAdapter(new ServletHttpServerRequest((HttpServletRequest) request), spanNameProvider));
		try {
			chain.doFilter(request, response);
		} finally {
			// The finally block finishes the span even when the chain throws. The status is read
			// after the chain and copied to a final local so the lambda can return it.
			final int status = ((HttpServletResponse) response).getStatus();
			serverResponseInterceptor.handle(new HttpServerResponseAdapter(() -> status));
		}
	}

	@Override
	public void destroy() {
	}
}
