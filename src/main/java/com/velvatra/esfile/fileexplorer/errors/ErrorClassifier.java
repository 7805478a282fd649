/*
 * Maps a low-level exception to a FileSystemException subtype whose message is the affected path
 * and whose cause is the original exception. mapError matches errno names and an encrypted-zip
 * case in the message text, then hands anything unmatched to mapFallback. That method detects
 * network failures by type, along the cause chain, or from SMB timeout text. Both methods are
 * static and keep no state.
 */
package com.velvatra.esfile.fileexplorer.errors;

import jcifs.smb.SmbException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class ErrorClassifier {
	/**
	 * Checks run in order and the first substring match wins, so a message holding both ENOSPC and
	 * EACCES becomes NoSpaceException; a null message skips to the fallback.
	 */
	public static FileSystemException mapError(String fullPath, Exception e) {
		String message = e.getMessage();
		if (message != null) {
			if (message.contains("ENOSPC")) {
				return new NoSpaceException(fullPath, e);
			} else if (message.contains("EACCES")) {
				return new AccessDeniedException(fullPath, e);
			} else if (message.contains("EINVAL")) {
				return new InvalidArgumentException(fullPath, e);
			} else if (message.contains("EFBIG")) {
				return new FileTooLargeException(fullPath, e);
			} else if (message.contains("EROFS")) {
				return new ReadOnlyException(fullPath, e);
			} else if (message.contains("Read-only file system")) {
				return new ReadOnlyException(fullPath, e);
			} else if ((e instanceof org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException) && message.contains("unsupported feature encryption used")) {
				return new EncryptionException(fullPath, e);
			}
		}
		return mapFallback(fullPath, e);
	}
	public static FileSystemException mapFallback(String fullPath, Exception e) {
		if (isNetworkError(e)) {
			return new NetworkException(fullPath, e);
		}
		if (e instanceof com.dropbox.core.NetworkIOException) {
			return new NetworkException(fullPath, e);
		}
		// Walk the cause chain looking for a network failure
		Throwable scan = e.getCause();
		while (scan != null) {
			if (isNetworkError(scan)) {
				// The result wraps the top-level e, not the deeper network cause that was found.
				return new NetworkException(fullPath, e);
			}
			// Stops when a throwable returns itself as its own cause, which would otherwise loop
			// forever.
			if (scan == scan.getCause()) {
				scan = null;
			} else {
				scan = scan.getCause();
			}
		}
		if (e instanceof com.hierynomus.protocol.transport.TransportException) {
			if (e.getMessage() != null && e.getMessage().contains("Timeout expired")) {
				return new NetworkException(fullPath, e);
			}
		} else if (e instanceof SmbException) {
			SmbException e0 = (SmbException) e;
			// For jcifs, the timeout text is checked on the root cause rather than on the
			// SmbException itself.
			if (e0.getRootCause() instanceof jcifs.util.transport.TransportException) {
				Throwable e1 = e0.getRootCause();
				if (e1.getMessage() != null && e1.getMessage().contains("timedout waiting for response")) {
					return new NetworkException(fullPath, e);
				}
			}
		} else if (e instanceof jcifs.util.transport.TransportException) {
			if (e.getMessage() != null && e.getMessage().contains("timedout waiting for response to")) {
				return new NetworkException(fullPath, e);
			}
		}
		// Anything unrecognised becomes a base FileSystemException, so neither method returns
		// null.
		return new FileSystemException(fullPath, e);
	}
	private static boolean isNetworkError(Throwable e) {
		if (e instanceof SocketException) {
			return true;
		} else if (e instanceof SocketTimeoutException) {
			return true;
		} else if (e instanceof UnknownHostException) {
			return true;
		} else if (e instanceof SSLException) {
			return true;
		}
		return false;
	}
}
