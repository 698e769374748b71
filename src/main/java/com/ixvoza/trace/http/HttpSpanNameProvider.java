/*
 * Names server spans for HTTP requests: servlet-backed requests use the full request URL, and any
 * other request uses its URI and method, such as "/orders:GET".
 */
package com.ixvoza.trace.http;

import com.github.kristofa.brave.http.HttpRequest;
import com.github.kristofa.brave.http.SpanNameProvider;

import javax.servlet.http.HttpServletRequest;

public class HttpSpanNameProvider implements SpanNameProvider{

	public String spanName(HttpRequest request) {
		if(request instanceof ServletHttpServerRequest){
			ServletHttpServerRequest http = (ServletHttpServerRequest)request;
			HttpServletRequest servletRequest = http.getRequest();
			return  servletRequest.getRequestURL().toString();
		}
		return request.getUri().toString()+":"+request.getHttpMethod();
	}

}
