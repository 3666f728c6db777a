/*
 * Unchecked exception HttpClientWrapper throws on I/O failure or non-2xx status.
 */
package com.lantelor.supervpn.exception;

public class HttpException extends RuntimeException {
}
