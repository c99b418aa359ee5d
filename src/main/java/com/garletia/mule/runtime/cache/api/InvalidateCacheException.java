/*
 * A checked host exception carrying the internationalized message that tells why a cache entry
 * could not be invalidated.
 */
package com.garletia.mule.runtime.cache.api;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * Thrown when a cache entry cannot be invalidated.
 */
public class InvalidateCacheException extends MuleException {

  private static final long serialVersionUID = -2186352374785610462L;

  public InvalidateCacheException(I18nMessage message) {
    super(message);
  }
}
