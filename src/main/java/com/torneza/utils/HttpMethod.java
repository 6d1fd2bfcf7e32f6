/*
 * Two-value enum naming the request methods a request can be built with.
 */
package com.torneza.utils;

/**
 * HTTP methods HttpHelper can send
 */
public enum HttpMethod {
	GET, POST
}
