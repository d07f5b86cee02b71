/*
 * Sends HTTP requests on AsyncTask background threads and hands each result to a caller-supplied
 * callback on the main thread. getResponse picks a task class from the type code. The task opens
 * an HttpURLConnection, copies the otm_url and otm_auth map entries into request headers, and
 * wraps the reply in a TSResponse that onPostExecute passes to the handler. The two POST tasks
 * send the map's "JSON" entry as the body and read the reply through readReply. In the POST and
 * plain GET tasks every failure becomes a STATUS_FAIL response carrying the localized
 * internet_error string, looked up through the Context the shared instance keeps.
 */
package com.galvirix.ilm.newpark.fleet_driver.utilities;

import android.content.Context;
import android.os.AsyncTask;

import com.galvirix.ilm.newpark.R;
import com.orm.SugarRecord;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;

public class TSNetworkHandler {
    /**
     * Request type codes for the getResponse overloads. TYPE_POST works with both overloads;
     * TYPE_GET and TYPE_IMAGE only with the four-argument one, and TYPE_GET_IMAGE only with the
     * record overload. A code the chosen overload does not test starts no task, so its handler is
     * never called. The boxed constants unbox when compared against the int type, so values are
     * compared, not references.
     */
    public static final Integer TYPE_POST = 1;
    public static final Integer TYPE_GET = 2;
    public static final Integer TYPE_GET_IMAGE = 3;
    public static final Integer TYPE_IMAGE = 4;
    /**
     * Holds the single instance handed out by getInstance.
     */
    public static TSNetworkHandler instance;
    /**
     * Used only to read the internet_error string resource when a request fails.
     */
    private Context mContext;

    private TSNetworkHandler(Context m) {
        mContext = m;
    }

    /**
     * Creates the instance on the first call only. The Context passed on later calls is ignored,
     * so the first caller's Context supplies every error message.
     */
    public static TSNetworkHandler getInstance(Context m) {
        if (instance == null) {
            instance = new TSNetworkHandler(m);
        }
        return instance;
    }

    /**
     * Starts a task and returns at once; the result later reaches responseHandler.handleResponse
     * on the main thread. The record is null here, so a POST reports through handleResponse, never
     * handleBackgroundResponse. Example: getResponse(u, params, TYPE_GET, h) runs RequestAsyncGet
     * and later calls h.handleResponse with a TSResponse.
     */
    public void getResponse(String url, HashMap<String, String> inputParams, int type, ResponseHandler responseHandler) {
        if (type == TYPE_POST) {
            new RequestAsyncTaskPost(url, inputParams, null, responseHandler).execute();
        } else if (type == TYPE_GET) {
            new RequestAsyncGet(url, inputParams, null, responseHandler).execute();
        } else if (type == TYPE_IMAGE) {
            new RequestAsyncTaskImage(url, inputParams, null, responseHandler).execute();
        }
    }

    /**
     * A POST here carries the record into the task, which returns it through
     * handleBackgroundResponse together with the response. TYPE_GET_IMAGE runs RequestAsyncGet1,
     * which keeps neither the record nor the background callback and reports through plain
     * handleResponse.
     */
    public void getResponse(String url, HashMap<String, String> inputParams, int type, SugarRecord record, BackgroundResponseHandler responseHandler) {
        if (type == TYPE_POST) {
            new RequestAsyncTaskPost(url, inputParams, record, responseHandler).execute();
        } else if (type == TYPE_GET_IMAGE) {
            TLog.d("TSNetworkHandler", "Image Request");
            new RequestAsyncGet1(url, inputParams, responseHandler).execute();
        }
    }

    // Copy of the parameters without the auth token, safe for logging
    private HashMap<String, String> paramsForLog(HashMap<String, String> params) {
        // The copy keeps the caller's map intact, because the same map still supplies the otm_auth
        // header after logging. Example: {otm_url=u, otm_auth=t, JSON=b} is logged as {otm_url=u,
        // JSON=b}, in HashMap iteration order.
        HashMap<String, String> copy = new HashMap<String, String>(params);
        copy.remove("otm_auth");
        return copy;
    }

    /**
     * Sends a GET whose only values reaching the server are the otm_url and otm_auth headers.
     * Unlike the other tasks, it returns null when the status is not 200 or when anything throws.
     * onPostExecute then passes null to handleResponse, so handlers reached through TYPE_GET_IMAGE
     * must accept a null result.
     */
    private class RequestAsyncGet1 extends AsyncTask<Void, Void, TSResponse> {

        String _url;
        HashMap<String, String> inputParams;
        ResponseHandler handler;

        RequestAsyncGet1(String url, HashMap<String, String> data, ResponseHandler responseHandler) {
            _url = url;
            // A null map is replaced by an empty one so that size, keySet and get work in
            // doInBackground; the header lookups then yield null.
            if (data != null) {
                inputParams = data;
            } else {
                inputParams = new HashMap<String, String>();
            }
            handler = responseHandler;
        }

        @Override
        protected void onPostExecute(TSResponse tsResponse) {
            super.onPostExecute(tsResponse);
            TLog.d("TSNetworkHandler", "tsResponse" + tsResponse);
            // Calls the stored handler directly, so the handler given to getResponse must be
            // non-null.
            handler.handleResponse(tsResponse);
        }


        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected TSResponse doInBackground(Void... voids) {
            StringBuilder inputUrl = new StringBuilder();
            StringBuffer response = null;
            String[] keys = new String[inputParams.size()];
            inputParams.keySet().toArray(keys);
            try {
                inputUrl.append(_url);
                inputUrl.append("?");
                for (int i = 0; i < keys.length; ++i) {
                }

                TLog.d("TAG", "url : " + inputUrl.toString());
                URL url = new URL(inputUrl.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("otm_url", inputParams.get("otm_url"));
                conn.setRequestProperty("otm_auth", inputParams.get("otm_auth"));
                conn.setUseCaches(false);
                conn.connect();
                // Only a 200 reply has its body read. Any other code leaves response null, and the
                // method falls through to return null.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    TLog.d("TAG", "url : " + conn.getContent().toString());
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    response = new StringBuffer();
                    String rline;
                    // Lines are joined without their line breaks, as in readReply.
                    while ((rline = bufferedReader.readLine()) != null) {
                        response.append(rline);
                    }
                    bufferedReader.close();
                    System.out.println("GET  Image worked" + response.toString());
                } else {
                    System.out.println("GET request not worked");
                }

                if (response != null) {
                    return new TSResponse(TSResponse.STATUS_SUCCESS, response.toString(), "");
                }

            } catch (Exception e) {
                e.printStackTrace();

            }

            return null;
        }


    }

    /**
     * Callback for POSTs started with a record: the task passes back the same SugarRecord object
     * it was given, alongside the response. Because it extends ResponseHandler, one object can
     * also receive plain handleResponse calls, as with TYPE_GET_IMAGE.
     */
    public interface BackgroundResponseHandler extends ResponseHandler {
        void handleBackgroundResponse(TSResponse tsResponse, SugarRecord sugarRecord);
    }

    /**
     * Receives each request's TSResponse on the main thread from onPostExecute. Depending on the
     * task and the outcome, this is a success, a failure, or null; null comes only from
     * RequestAsyncGet1.
     */
    public interface ResponseHandler {
        void handleResponse(TSResponse tsResponse);
    }

    /**
     * Class to handle backend
     */
    private class RequestAsyncTaskPost extends AsyncTask<Void, Void, TSResponse> {
        String _url;
        HashMap<String, String> inputParams;
        /**
         * When non-null, onPostExecute reports through handleBackgroundResponse instead of
         * handleResponse.
         */
        SugarRecord sugarRecord;
        ResponseHandler handler;

        RequestAsyncTaskPost(String url, HashMap<String, String> data, SugarRecord record, ResponseHandler responseHandler) {
            _url = url;
            if (data != null) {
                inputParams = data;
            } else {
                inputParams = new HashMap<String, String>();
            }
            this.sugarRecord = record;
            handler = responseHandler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TSResponse doInBackground(Void... voids) {
            try {
                URL url = new URL(_url);
                if (inputParams.containsKey("metaDataJson")) {
                    TLog.d("TSNetworkHandler", "Inputparams metadata" + inputParams.get("metaDataJson"));
                }

                TLog.d("TSNetworkHandler", "Input params : " + paramsForLog(inputParams));
                TLog.d("TSNetworkHandler", "Input params url" + _url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("otm_url", inputParams.get("otm_url"));
                conn.setRequestProperty("otm_auth", inputParams.get("otm_auth"));
                // Both the connect and the read phases are limited to 20 s.
                conn.setConnectTimeout(20 * 1000);
                conn.setReadTimeout(20 * 1000);

                // With a metaDataJson entry, its trimmed value travels as a header and the body is
                // declared text/plain; otherwise the body is declared application/json. trim
                // strips leading and trailing whitespace, so " x \n" is sent as "x". A key mapped
                // to null throws on trim and ends in the final catch as STATUS_FAIL.
                if (inputParams.containsKey("metaDataJson")) {
                    conn.setRequestProperty("metaDataJson", inputParams.get("metaDataJson").trim());
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-Type", "text/plain");
                } else {
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-Type", "application/json");
                }
                // Opening the output stream connects, so the later connect() does nothing. With no
                // "JSON" key, PrintWriter.print writes the four characters "null" as the body.
                conn.setDoOutput(true);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(inputParams.get("JSON"));
                out.close();
                // Get Response
                conn.connect();
                // getInputStream throws for replies of 400 and above (FileNotFoundException for
                // 404 and 410), and the catches below turn that into STATUS_FAIL. Any lower code,
                // such as 201 or 204, counts as success with whatever body was read.
                String event = readReply(conn);

                TLog.d("TSNetworkHandler", "BufferStream" + event);

                // On success the message is the empty string and response holds the joined body,
                // which may be empty.
                return new TSResponse(TSResponse.STATUS_SUCCESS, event, "");
            } catch (UnknownHostException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (ConnectException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;

            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (ProtocolException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (IOException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            }
        }

        @Override
        protected void onPostExecute(TSResponse tsResponse) {
            super.onPostExecute(tsResponse);
            // The cast holds for the shown callers, because a non-null record only arrives through
            // the getResponse overload whose handler parameter is a BackgroundResponseHandler.
            if (sugarRecord != null) {
                ((BackgroundResponseHandler) handler).handleBackgroundResponse(tsResponse, sugarRecord);
            } else {
                handler.handleResponse(tsResponse);
            }
        }

    }

    /**
     * POSTs like RequestAsyncTaskPost, but accepts any content type, always declares the body
     * application/json, and sets only a connect timeout. The shown caller passes a null record, so
     * onPostExecute takes the handleResponse branch.
     */
    private class RequestAsyncTaskImage extends AsyncTask<Void, Void, TSResponse> {
        String _url;
        HashMap<String, String> inputParams;
        ResponseHandler handler;
        SugarRecord sugarRecord;

        RequestAsyncTaskImage(String url, HashMap<String, String> data, SugarRecord record, ResponseHandler responseHandler) {
            _url = url;
            if (data != null) {
                inputParams = data;
            } else {
                inputParams = new HashMap<String, String>();
            }
            handler = responseHandler;
            this.sugarRecord = record;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected TSResponse doInBackground(Void... voids) {
            try {
                URL url = new URL(_url);
                if (inputParams.containsKey("metaDataJson")) {
                    TLog.d("TSNetworkHandler", "Inputparams metadata" + inputParams.get("metaDataJson"));
                }


                TLog.d("TSNetworkHandler", "Input params : " + paramsForLog(inputParams));
                TLog.d("TSNetworkHandler", "Input params url" + _url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("otm_url", inputParams.get("otm_url"));
                conn.setRequestProperty("otm_auth", inputParams.get("otm_auth"));
                // With no setReadTimeout call, reading the reply uses the HttpURLConnection
                // default of zero, which means no limit.
                conn.setConnectTimeout(20 * 1000);
                // Testing the value rather than the key skips the header both when metaDataJson is
                // absent and when it is mapped to null.
                if (inputParams.get("metaDataJson") != null) {
                    conn.setRequestProperty("metaDataJson", inputParams.get("metaDataJson").trim());
                }
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                // As in the plain POST, a missing "JSON" entry sends the text "null".
                out.print(inputParams.get("JSON"));
                out.close();

                // Get Response
                conn.connect();
                // Reply handling matches the plain POST: an error status throws from
                // getInputStream and becomes STATUS_FAIL.
                String event = readReply(conn);

                TLog.d("TSNetworkHandler", "BufferStream" + event);

                return new TSResponse(TSResponse.STATUS_SUCCESS, event, "");
            } catch (UnknownHostException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (ConnectException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;

            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (ProtocolException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (IOException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            }
        }

        @Override
        protected void onPostExecute(TSResponse tsResponse) {
            super.onPostExecute(tsResponse);
            if (sugarRecord != null) {
                ((BackgroundResponseHandler) handler).handleBackgroundResponse(tsResponse, sugarRecord);
            } else {
                handler.handleResponse(tsResponse);
            }
        }
    }

    /**
     * Sends a GET carrying the two header entries and reports only a 200 reply as success. The
     * record constructor argument is not stored.
     */
    private class RequestAsyncGet extends AsyncTask<Void, Void, TSResponse> {

        String _url;
        HashMap<String, String> inputParams;
        ResponseHandler handler;

        RequestAsyncGet(String url, HashMap<String, String> data, SugarRecord record, ResponseHandler responseHandler) {
            _url = url;
            if (data != null) {
                inputParams = data;
            } else {
                inputParams = new HashMap<String, String>();
            }
            handler = responseHandler;
        }

        @Override
        protected void onPostExecute(TSResponse tsResponse) {
            super.onPostExecute(tsResponse);
            handler.handleResponse(tsResponse);
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected TSResponse doInBackground(Void... voids) {
            // Each run installs a new in-memory CookieManager that accepts all cookies as the
            // process-wide default consulted by HttpURLConnection. Cookies set during this request
            // are kept in it, while cookies held by any earlier default are no longer sent.
            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
            StringBuilder inputUrl = new StringBuilder();
            TLog.d("TAG", "params : " + paramsForLog(inputParams));
            String[] keys = new String[inputParams.size()];
            inputParams.keySet().toArray(keys);
            TLog.d("TAG", "key set  : " + keys);
            try {
                inputUrl.append(_url);
                inputUrl.append("?");
                for (int i = 0; i < keys.length; ++i) {
                    inputUrl.append(keys[i] + "=" + URLEncoder.encode(inputParams.get(keys[i]), "UTF-8"));
                    if (i < keys.length - 1) {
                        inputUrl.append("&");
                    }
                }

                TLog.d("TAG", "url : " + _url);
                URL url = new URL(_url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("otm_url", inputParams.get("otm_url"));
                con.setRequestProperty("otm_auth", inputParams.get("otm_auth"));
                con.setConnectTimeout(20 * 1000);

                StringBuffer response = null;
                // getResponseCode sends the request and reads the status line, so no explicit
                // connect call is needed. For 4xx and 5xx it returns the code rather than
                // throwing.
                int responseCode = con.getResponseCode();

                // If response is 200

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = con.getInputStream();
                    InputStreamReader streamReader = new InputStreamReader(inputStream);
                    // Read the response from input stream
                    BufferedReader reader = new BufferedReader(streamReader);
                    String inputStr = "";
                    response = new StringBuffer();
                    while ((inputStr = reader.readLine()) != null)
                        response.append(inputStr);
                    reader.close();

                    TLog.e("TSNetworkHandler", "Response" + response);

                    return new TSResponse(TSResponse.STATUS_SUCCESS, response.toString(), "");
                }
                else{
                    String msg = mContext.getResources().getString(R.string.internet_error);
                    TSResponse response1 = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                    return response1;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (ConnectException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;

            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (ProtocolException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (IOException e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = mContext.getResources().getString(R.string.internet_error);
                TSResponse response = new TSResponse(TSResponse.STATUS_FAIL, "", msg);
                return response;
            }
        }


    }

    /**
     * Result handed to every callback. status is STATUS_SUCCESS or STATUS_FAIL. On success,
     * response holds the reply text and message is empty; on failure, response is empty and
     * message holds the localized error. As a non-static inner class it needs a TSNetworkHandler
     * instance to be constructed, which the inner task classes supply implicitly.
     */
    public class TSResponse {
        public static final int STATUS_FAIL = -100;
        public static final int STATUS_SUCCESS = 100;
        public int status;
        public String response;
        public String message;

        public TSResponse(int status, String response, String message) {
            this.status = status;
            this.response = response;
            this.message = message;
        }

        @Override
        public String toString() {
            // Includes the full reply body; RequestAsyncGet1's onPostExecute logs this text.
            return "TSResponse{" +
                    "status=" + status +
                    ", response='" + response + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }

    /**
     * Reads the reply of a POST, then closes the stream and the connection. readLine drops line
     * breaks, so a multi-line reply is joined into one line: "{\n}" becomes "{}".
     */
    private static String readReply(HttpURLConnection conn) throws IOException {
        StringBuilder event = new StringBuilder();
        // try-with-resources closes the reader before the finally block disconnects. disconnect
        // runs even when getInputStream throws, for example a FileNotFoundException on a 404,
        // which then propagates to the caller's catches.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String inputStr;
            while ((inputStr = reader.readLine()) != null)
                event.append(inputStr);
        } finally {
            conn.disconnect();
        }
        return event.toString();
    }
}
