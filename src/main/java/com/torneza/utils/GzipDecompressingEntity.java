/*
 * Wraps a gzip-encoded HTTP entity so that reading its content yields the decompressed bytes,
 * while its other properties still come from the wrapped entity.
 */
package com.torneza.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a gzip-encoded entity and hands out its content decompressed.
 */
public class GzipDecompressingEntity extends HttpEntityWrapper {

	public GzipDecompressingEntity(HttpEntity entity) {
		super(entity);
	}

	@Override
	public InputStream getContent() throws IOException {
		// Each call opens a new GZIPInputStream over whatever stream the wrapped entity returns;
		// its constructor reads the gzip header at once, so a body that is not gzip fails here
		// with an IOException.
		return new GZIPInputStream(wrappedEntity.getContent());
	}

	/**
	 * The decompressed length is not known.
	 */
	@Override
	public long getContentLength() {
		return -1;
	}
}
