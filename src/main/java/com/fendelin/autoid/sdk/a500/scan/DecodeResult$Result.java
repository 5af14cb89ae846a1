/*
 * Defines nine result constants, including collection-data update and temporary success states.
 */
package com.fendelin.autoid.sdk.a500.scan;

public enum DecodeResult$Result {
   SUCCESS,
   ALERT,
   TIMEOUT,
   CANCELED,
   FAILED,
   OCR_MULTI_DATES,
   OCR_MULTI_DATES_ALERT,
   UPDATE_COLLECTION_DATA,
   SUCCESS_TEMPORARY;
}
