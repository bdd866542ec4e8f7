/*
 * Abstract Retrofit callback for readings responses that carries an initialLoad flag, false until
 * setInitialLoad is called, for subclasses to read.
 */
package com.drarirel.drarirel.shared.fragments.callbacks;

import com.drarirel.drarirel.api.ReadingsResponse;

import retrofit2.Callback;

abstract public class ReportsReadingsCallback implements Callback<ReadingsResponse> {
  
  protected boolean initialLoad;
  
  public void setInitialLoad( final boolean initialLoad ) {
    this.initialLoad = initialLoad;
  }
  
}
