/*
 * Unchecked exception HttpClientWrapper throws when a response has status 401.
 */
package com.lantelor.supervpn.exception;

public class UnauthorizedException extends RuntimeException {
}
