/*
 * Unchecked exception with no message, cause or fields.
 */
package com.lantelor.supervpn.exception;

public class StorageException extends RuntimeException {
}
