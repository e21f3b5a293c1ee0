package com.qualator.tiltr.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.ServiceFilterResponse;
import com.qualator.tiltr.MainFeed;
import com.qualator.tiltr.MainLoginMenu;
import com.qualator.tiltr.Models.User;
import com.qualator.tiltr.coredata.TiltrCoreDataService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract {@link AsyncTask} that handles getting a user's name, and then taking action on it.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, Void> {
    /**
     * onError is a no-op here and is called from doInBackground on the worker thread, so overrides
     * must not touch views directly.
     */
    protected MainLoginMenu mActivity;
    protected String mScope;
    protected String mEmail;
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String PICTURE_KEY = "picture";

    private MobileServiceClient client;
    private ProgressDialog pDialog;
    /**
     * Set once the profile is sent to the mobile service, whose callback then closes the dialog.
     */
    private boolean isConnecting;

    /**
     * @param activity
     *         The Activity calling this Task
     * @param email
     *         The email associated with the account that is being authenticated
     * @param scope
     *         The scope for the access token
     */
    AbstractGetNameTask(MainLoginMenu activity, String email, String scope, MobileServiceClient client) {
        this.mActivity = activity;
        this.mScope = scope;
        this.mEmail = email;
        this.client=client;
        this.pDialog = new ProgressDialog(mActivity);
        pDialog.setMessage("Connecting with Google");
        // Not cancelable, so only the dismiss() calls in the API callback, or onPostExecute when
        // the profile was never sent, close the dialog.
        pDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog.show();
    }

    /**
     * Fetches the user's profile in the background and reports failures through {@link #onError}.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            fetchNameFromProfileServer();
        } catch (IOException ex) {
            onError("Following Error occured, please try again. " + ex.getMessage(), ex);
        } catch (JSONException e) {
            onError("Bad response: " + e.getMessage(), e);
        }
        return null;
    }

    protected void onError(String msg, Exception e) {
    }

    /**
     * Gets an authentication token, or null if none is available.
     */
    protected abstract String fetchToken() throws IOException;

    /**
     * Contacts the user info server to get the profile of the user and sends it to the mobile service to sign the user in.
     * In order to authenticate with the user info server the method first fetches an access token.
     *
     * @throws IOException
     *         if communication with user info server failed.
     */
    private void fetchNameFromProfileServer() throws IOException, JSONException {
        // A null token ends the fetch without calling onError.
        String token = fetchToken();
        if (token == null) {
            return;
        }
        // The access token travels in the query string; the userinfo reply is a JSON object with
        // id, name and picture.
        URL url = new URL(Utilities.getGoogleUrl(mActivity) + "/oauth2/v1/userinfo?access_token=" + token);

        HttpURLConnection con =
                (HttpURLConnection) url.openConnection();
        // getResponseCode sends the request. Only 200 reads a body; 401 invalidates the cached
        // token so the next fetchToken gets a new one.
        int sc = con.getResponseCode();
        if (sc == HttpURLConnection.HTTP_OK) {
            InputStream is = con.getInputStream();
            String response;
            try {
                response = readResponse(is);
            } finally {
                is.close();
            }

            JSONObject profile = new JSONObject(response);
            final JsonObject jsonObj = new JsonObject();
            // getString throws JSONException when a key is absent, and doInBackground reports that
            // as "Bad response". The picture is optional: without one the default picture is used.
            String userPicture=profile.optString(PICTURE_KEY, null);
            jsonObj.addProperty("email_address",mEmail);
            jsonObj.addProperty("tiltr_username",profile.getString(NAME_KEY));
            jsonObj.addProperty("id_google",profile.getString(ID_KEY));
            if(userPicture == null)
                jsonObj.addProperty("profile_picture_url","http://media.example:80/profilepicturescontainer/user.png");
            else
                jsonObj.addProperty("profile_picture_url",userPicture);
            // invokeApi returns at once; the callback runs later, after this method has returned.
            isConnecting=true;
            client.invokeApi("connect_google", jsonObj, "POST", null, new ApiJsonOperationCallback() {
                @Override
                public void onCompleted(JsonElement result, Exception error, ServiceFilterResponse serviceResponse) {
                    // The progress dialog is dismissed on every outcome before the result is
                    // examined.
                    AlertDialog.Builder aleBuilder=new AlertDialog.Builder(mActivity);
                    aleBuilder.setPositiveButton("Back",null);
                    pDialog.dismiss();
                    // A successful reply is a JSON array whose first element is the user record.
                    // Anything else shows the response body, or a generic message when there is no
                    // response.
                    if (result != null && result.isJsonArray()) {
                        final JsonObject resultObject=result.getAsJsonArray().get(0).getAsJsonObject();
                        // description and url are optional: absent or JSON null keeps the field's
                        // current value, which starts as "No description"/"Undefined" and is set
                        // to null after a sign-in.
                        if(resultObject.get("description")!=null && !resultObject.get("description").isJsonNull())
                            userDescription=resultObject.get("description").getAsString();
                        if(resultObject.get("url")!=null && !resultObject.get("url").isJsonNull())
                            userUrl=resultObject.get("url").getAsString();
                        // did_agree true means the terms were already accepted, so sign-in
                        // completes at once. Otherwise it waits for the agree button.
                        if(resultObject.get("did_agree").getAsBoolean()){
                            User user = new User(resultObject.get("id").getAsString(),
                                    resultObject.get("email_address").getAsString(),
                                    resultObject.get("tiltr_username").getAsString(),
                                    resultObject.get("profile_picture_url").getAsString(),userDescription,userUrl);
                            // The user is stored in the local database and in MainFeed.currentUser
                            // before MainFeed is started.
                            TiltrCoreDataService databaseService = new TiltrCoreDataService(mActivity);
                            databaseService.open();
                            databaseService.setCurrentUser(user);
                            databaseService.close();
                            MainFeed.currentUser=user;
                            pDialog.dismiss();
                            Utilities.setConnectedWithGoogle(mActivity);
                            mActivity.startActivity(new Intent(mActivity, MainFeed.class));
                            userUrl=null;
                            userDescription=null;
                        }
                        else{
                            // The terms are shown over the activity's content view; displayTerms
                            // returns the agree button.
                            Button agreeButton=Utilities.displayTerms(mActivity, mActivity.getWindow().getDecorView().findViewById(android.R.id.content));
                            agreeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utilities.dismissTerms();
                                    User user = new User(resultObject.get("id").getAsString(),
                                            resultObject.get("email_address").getAsString(),
                                            resultObject.get("tiltr_username").getAsString(),
                                            resultObject.get("profile_picture_url").getAsString(),userDescription,userUrl);
                                    TiltrCoreDataService databaseService = new TiltrCoreDataService(mActivity);
                                    databaseService.open();
                                    databaseService.setCurrentUser(user);
                                    databaseService.close();
                                    MainFeed.currentUser=user;
                                    pDialog.dismiss();
                                    Utilities.setConnectedWithGoogle(mActivity);
                                    mActivity.startActivity(new Intent(mActivity, MainFeed.class));
                                    userUrl=null;
                                    userDescription=null;
                                    // Agreement is written back to the Tiltr_users row with the
                                    // user's Azure id, so the stored record has did_agree set.
                                    JsonObject obj=new JsonObject();
                                    obj.addProperty("id",user.getId_azure());
                                    obj.addProperty("did_agree",true);
                                    client.getTable("Tiltr_users").update(obj, null);
                                }
                            });
                        }
                    } else {
                        if (serviceResponse != null) {
                            pDialog.dismiss();
                            aleBuilder.setMessage(serviceResponse.getContent());
                            aleBuilder.show();
                        }
                        else {
                            pDialog.dismiss();
                            aleBuilder.setMessage("Unable to perform request, please try again later");
                            aleBuilder.show();
                        }

                    }
                }
            });
            return;
        } else if (sc == HttpURLConnection.HTTP_UNAUTHORIZED) {
            GoogleAuthUtil.invalidateToken(mActivity, token);
            onError("Server auth error, please try again.", null);
        } else {
            onError("Server returned the following error code: " + sc, null);
        }
        // The error reply is left unread, so its connection is closed here.
        con.disconnect();

    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Without a token, a profile or a readable reply no callback will come to close the dialog.
        if (!isConnecting) {
            pDialog.dismiss();
        }
    }

    /**
     * Reads the response from the input stream and returns it as a string
     */
    private static String readResponse(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[2048];
        int len = 0;

        while ((len = is.read(data, 0, data.length)) >= 0) {
            bos.write(data, 0, len);
        }

        return new String(bos.toByteArray(), "UTF-8");


    }

    /**
     * Used when connect_google returns no description or url.
     */
    private String userDescription="No description";
    private String userUrl="Undefined";
}
