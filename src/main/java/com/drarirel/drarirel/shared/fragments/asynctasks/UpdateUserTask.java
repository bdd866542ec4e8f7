/*
 * Sends a user update to the server by building the API's updateUser call from the stored request
 * body and passing the caller's callback to Retrofit, all inside doInBackground.
 */
package com.drarirel.drarirel.shared.fragments.asynctasks;

import android.content.Context;

import com.drarirel.drarirel.api.API2UpdateUserResponse;
import com.drarirel.drarirel.api.DrarirelApiWrapper;
import com.drarirel.drarirel.api.UpdateUserRequestBody;

import retrofit2.Call;
import retrofit2.Callback;

public class UpdateUserTask extends BaseAsyncTask {
  
  private Context                             context;
  private UpdateUserRequestBody               body;
  private Callback<API2UpdateUserResponse>    callback;
  
  public UpdateUserTask(final Context context, final UpdateUserRequestBody body, final Callback<API2UpdateUserResponse> callback) {
    super(context);
    this.context = context;
    this.body = body;
    this.callback = callback;
  }

  @Override
  protected Void doInBackground(Void... params) {
    Call<API2UpdateUserResponse> updateUserCall;
    
    updateUserCall = DrarirelApiWrapper.getInstance(context).getApi2().updateUser(this.body);
    
    // enqueue returns at once and Retrofit reports the result to the callback later, so this step
    // finishes before any response arrives and its return value carries nothing.
    updateUserCall.enqueue(this.callback);
    return null;
  }
}
