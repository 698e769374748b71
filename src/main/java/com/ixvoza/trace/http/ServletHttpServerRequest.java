/*
 * Adapts an HttpServletRequest to brave-http's request view, so its B3 headers, path and method
 * can be read. The wrapped request stays reachable for span naming.
 */
package com.ixvoza.trace.http;

import com.github.kristofa.brave.http.HttpServerRequest;

import javax.servlet.http.HttpServletRequest;
import java.net.URI;

/**
 * A servlet request as seen by brave-http. HttpSpanNameProvider names it by its request URL.
 */
public class ServletHttpServerRequest implements HttpServerRequest {

	private final HttpServletRequest request;

	public ServletHttpServerRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	@Override
	public String getHttpHeaderValue(String headerName) {
		return request.getHeader(headerName);
	}

	@Override
	public URI getUri() {
		// getRequestURI carries only the path, so "/path?x=1" gives "/path", with no host and no
		// query string.
		return URI.create(request.getRequestURI());
	}

	@Override
	public String getHttpMethod() {
		return request.getMethod();
	}
}
